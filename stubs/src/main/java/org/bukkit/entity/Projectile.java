// Stand-in for Paper 1.21.4's org.bukkit.entity.Projectile: something shot or thrown.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

/** A projectile and who shot it. */
public interface Projectile extends Entity {

    @Nullable ProjectileSource getShooter();
}
