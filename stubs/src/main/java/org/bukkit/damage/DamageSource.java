// Stand-in for Paper 1.21.4's org.bukkit.damage.DamageSource: named by the damage and death events only.
package org.bukkit.damage;

/** Where a damage came from. */
public interface DamageSource {
}
