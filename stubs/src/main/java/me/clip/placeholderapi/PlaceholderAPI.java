// Stand-in for PlaceholderAPI 2.11's me.clip.placeholderapi.PlaceholderAPI: fills %identifier_params% placeholders.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiPlugin;

/** Static entry point of PlaceholderAPI. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** The text with every placeholder of a registered expansion replaced; the others are left as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi
                ? papi.apply(player, text) : text;
    }
}
