// Stand-in for Paper 1.21.4's org.bukkit.Server: the members the plug-in calls; implemented by standin.server.StandinServer.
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
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Represents a server implementation. */
public interface Server {
    @NotNull String getName();

    @NotNull String getVersion();

    @NotNull Logger getLogger();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(@NotNull UUID id);

    @Nullable Player getPlayerExact(@NotNull String name);

    @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name);

    @Nullable World getWorld(@NotNull String name);

    @NotNull List<World> getWorlds();

    boolean isPrimaryThread();

    @NotNull PluginManager getPluginManager();

    @NotNull BukkitScheduler getScheduler();

    @NotNull ServicesManager getServicesManager();

    @NotNull Messenger getMessenger();

    @NotNull CommandMap getCommandMap();

    @Nullable PluginCommand getPluginCommand(@NotNull String name);

    @NotNull ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine) throws CommandException;

    int broadcast(@NotNull Component message);

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size) throws IllegalArgumentException;

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title)
            throws IllegalArgumentException;

    @NotNull ItemFactory getItemFactory();

    @NotNull PlayerProfile createProfile(@NotNull String name);

    @NotNull PlayerProfile createProfile(@Nullable UUID uuid, @Nullable String name);

    @Nullable <T extends Keyed> Registry<T> getRegistry(@NotNull Class<T> tClass);

    @NotNull BlockData createBlockData(@NotNull String data) throws IllegalArgumentException;
}
