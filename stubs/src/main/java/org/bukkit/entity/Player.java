// Stand-in for Paper 1.21.4's org.bukkit.entity.Player: the members of a player that the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A connected player. Messages, titles, action bars and boss bars come from Adventure's Audience. */
public interface Player extends HumanEntity, OfflinePlayer {

    @NotNull Component displayName();

    @Nullable InetSocketAddress getAddress();

    int getPing();

    @NotNull Locale locale();

    void kick(@Nullable Component message);

    boolean performCommand(@NotNull String command);

    void chat(@NotNull String msg);

    void sendPluginMessage(@NotNull Plugin source, @NotNull String channel, byte @NotNull [] message);

    void updateCommands();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    int getLevel();

    void setLevel(int level);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    int calculateTotalExperiencePoints();

    void setExperienceLevelAndProgress(int totalExperience);

    void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch);

    void playSound(@NotNull Location location, @NotNull String sound, float volume, float pitch);

    void stopSound(@NotNull Sound sound);

    void stopSound(@NotNull String sound);

    void stopAllSounds();

    <T> void spawnParticle(@NotNull Particle particle, @NotNull Location location, int count, double offsetX,
                           double offsetY, double offsetZ, double extra, @Nullable T data);
}
