// Stand-in for Paper 1.21.4's org.bukkit.entity.EntityType: common entity types and their API interface.
package org.bukkit.entity;

import org.jetbrains.annotations.Nullable;

/** An entity type. */
public enum EntityType {
    ITEM(Item.class),
    EXPERIENCE_ORB(ExperienceOrb.class),
    ARROW(Projectile.class),
    SNOWBALL(Projectile.class),
    EGG(Projectile.class),
    ENDER_PEARL(Projectile.class),
    FIREWORK_ROCKET(Firework.class),
    LIGHTNING_BOLT(LightningStrike.class),
    ARMOR_STAND(LivingEntity.class),
    ZOMBIE(Mob.class),
    SKELETON(Mob.class),
    CREEPER(Mob.class),
    SPIDER(Mob.class),
    ENDERMAN(Mob.class),
    WITCH(Mob.class),
    BLAZE(Mob.class),
    SLIME(Mob.class),
    PIG(Mob.class),
    COW(Mob.class),
    SHEEP(Mob.class),
    CHICKEN(Mob.class),
    HORSE(Mob.class),
    WOLF(Mob.class),
    CAT(Mob.class),
    VILLAGER(Mob.class),
    IRON_GOLEM(Mob.class),
    WITHER(Mob.class),
    ENDER_DRAGON(Mob.class),
    PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    /** The API interface of entities of this type (null for UNKNOWN). */
    public @Nullable Class<? extends Entity> getEntityClass() {
        return clazz;
    }
}
