// Stand-in for Paper 1.21.4's org.bukkit.entity.Entity: the members of an entity that the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An entity in a world. */
public interface Entity extends CommandSender, PersistentDataHolder {

    @NotNull Location getLocation();

    @NotNull World getWorld();

    boolean teleport(@NotNull Location location);

    void setVelocity(@NotNull Vector velocity);

    @NotNull EntityType getType();

    @NotNull UUID getUniqueId();

    void setFireTicks(int ticks);

    void setFreezeTicks(int ticks);

    boolean isDead();

    @Nullable EntityDamageEvent getLastDamageCause();

    @Nullable Component customName();

    void customName(@Nullable Component customName);

    void setCustomNameVisible(boolean flag);

    boolean hasMetadata(@NotNull String metadataKey);
}
