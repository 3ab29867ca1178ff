// Stand-in for Paper 1.21.4's org.bukkit.entity.FishHook: named by PlayerFishEvent only.
package org.bukkit.entity;

/** A fishing rod's hook. */
public interface FishHook extends Projectile {
}
