// Stand-in for Paper 1.21.4's org.bukkit.entity.LivingEntity: health, attributes, effects, equipment, aim.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An entity that lives: it has health and may die. */
public interface LivingEntity extends Entity, ProjectileSource {

    @Nullable AttributeInstance getAttribute(@NotNull Attribute attribute);

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    boolean addPotionEffect(@NotNull PotionEffect effect);

    void removePotionEffect(@NotNull PotionEffectType type);

    @NotNull Collection<PotionEffect> getActivePotionEffects();

    @Nullable EntityEquipment getEquipment();

    @Nullable Player getKiller();

    int getRemainingAir();

    int getMaximumAir();

    @Nullable Block getTargetBlockExact(int maxDistance);

    @Nullable Entity getTargetEntity(int maxDistance);
}
