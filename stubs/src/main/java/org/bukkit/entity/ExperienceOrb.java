// Stand-in for Paper 1.21.4's org.bukkit.entity.ExperienceOrb: named by PlayerItemMendEvent only.
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {
}
