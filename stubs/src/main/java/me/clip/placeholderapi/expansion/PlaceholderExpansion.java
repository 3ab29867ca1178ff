// Stand-in for PlaceholderAPI 2.11's me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiPlugin;

/** A set of placeholders {@code %identifier_params%}, answered by {@link #onRequest}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code params} for the player, or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers the expansion with PlaceholderAPI; false when PlaceholderAPI is not there. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi
                && papi.register(this);
    }
}
