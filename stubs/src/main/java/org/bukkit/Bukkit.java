// Stand-in for Paper 1.21.4's org.bukkit.Bukkit: static facade over the Server set by setServer.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Represents the Bukkit core, for version and Server singleton handling. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static @NotNull Server getServer() {
        return server;
    }

    /** Sets the singleton; it cannot be redefined while set (null clears it when the server stops). */
    public static void setServer(@NotNull Server server) {
        if (server != null && Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        // Logs nothing, whereas Bukkit's setServer writes the server's name and version to its
        // logger once the server is set.
        Bukkit.server = server;
    }

    public static @NotNull String getName() {
        return server.getName();
    }

    public static @NotNull String getVersion() {
        return server.getVersion();
    }

    public static @NotNull Logger getLogger() {
        return server.getLogger();
    }

    public static @NotNull Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(@NotNull UUID id) {
        return server.getPlayer(id);
    }

    public static @Nullable Player getPlayerExact(@NotNull String name) {
        return server.getPlayerExact(name);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static @Nullable World getWorld(@NotNull String name) {
        return server.getWorld(name);
    }

    public static @NotNull List<World> getWorlds() {
        return server.getWorlds();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static @NotNull PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static @NotNull BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static @NotNull ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static @NotNull CommandMap getCommandMap() {
        return server.getCommandMap();
    }

    public static @NotNull ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine)
            throws CommandException {
        return server.dispatchCommand(sender, commandLine);
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size)
            throws IllegalArgumentException {
        return server.createInventory(owner, size);
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size,
            @NotNull Component title) throws IllegalArgumentException {
        return server.createInventory(owner, size, title);
    }

    public static @NotNull ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static @NotNull PlayerProfile createProfile(@NotNull String name) {
        return server.createProfile(name);
    }

    public static @NotNull PlayerProfile createProfile(@Nullable UUID uuid, @Nullable String name) {
        return server.createProfile(uuid, name);
    }

    public static @Nullable <T extends Keyed> Registry<T> getRegistry(@NotNull Class<T> tClass) {
        return server.getRegistry(tClass);
    }

    public static @NotNull BlockData createBlockData(@NotNull String data) throws IllegalArgumentException {
        return server.createBlockData(data);
    }
}
