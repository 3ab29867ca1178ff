// Stand-in for Paper 1.21.4's org.bukkit.entity.LightningStrike.
package org.bukkit.entity;

/** A lightning bolt. */
public interface LightningStrike extends Entity {
}
