// Stand-in for Paper 1.21.4's org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** An entity takes damage from another entity. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause,
            DamageSource damageSource, double damage) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
