// Stand-in for Paper 1.21.4's org.bukkit.World: the members of a world that the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A world: its blocks, entities, time and weather. */
public interface World {

    @NotNull String getName();

    @NotNull List<Player> getPlayers();

    /** Entities whose position is within the box of half-sizes x, y, z around the location. */
    @NotNull Collection<Entity> getNearbyEntities(@NotNull Location location, double x, double y, double z);

    @NotNull Block getBlockAt(int x, int y, int z);

    @NotNull Block getBlockAt(@NotNull Location location);

    boolean isChunkLoaded(int x, int z);

    int getMaxHeight();

    /** Relative time of day, 0 to 23999. */
    long getTime();

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    boolean isThundering();

    void setThundering(boolean thundering);

    @NotNull Item dropItemNaturally(@NotNull Location location, @NotNull ItemStack item);

    @NotNull Entity spawnEntity(@NotNull Location loc, @NotNull EntityType type);

    <T extends Entity> @NotNull T spawn(@NotNull Location location, @NotNull Class<T> clazz,
                                        @Nullable Consumer<? super T> function) throws IllegalArgumentException;

    @NotNull LightningStrike strikeLightningEffect(@NotNull Location loc);

    boolean createExplosion(@NotNull Location loc, float power, boolean setFire, boolean breakBlocks);

    void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch);

    void playSound(@NotNull Location location, @NotNull String sound, float volume, float pitch);

    <T> void spawnParticle(@NotNull Particle particle, @NotNull Location location, int count, double offsetX,
                           double offsetY, double offsetZ, double extra, @Nullable T data, boolean force);
}
