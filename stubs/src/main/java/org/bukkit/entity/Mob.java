// Stand-in for Paper 1.21.4's org.bukkit.entity.Mob: a living entity with its own behaviour.
package org.bukkit.entity;

/** A mob (zombies, cows, villagers...). */
public interface Mob extends LivingEntity {
}
