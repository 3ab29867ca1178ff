// Stand-in for Paper 1.21.4's org.bukkit.entity.Firework: a firework rocket and its meta.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;
import org.jetbrains.annotations.NotNull;

/** A launched firework rocket. */
public interface Firework extends Projectile {

    @NotNull FireworkMeta getFireworkMeta();

    void setFireworkMeta(@NotNull FireworkMeta meta);

    void setShotAtAngle(boolean shotAtAngle);
}
