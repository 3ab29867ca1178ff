// Stand-in for Paper 1.21.4's org.bukkit.projectiles.ProjectileSource.
package org.bukkit.projectiles;

/** Something that can shoot projectiles (a living entity or a dispenser). */
public interface ProjectileSource {
}
