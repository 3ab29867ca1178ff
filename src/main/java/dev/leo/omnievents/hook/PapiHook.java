/*
 * Connects the plugin to PlaceholderAPI in both directions. install hands setPlaceholders to the
 * plugin's placeholder resolver, so text it handles gets PAPI placeholders filled in, and, when
 * the settings allow it, registers an expansion under the identifier omni. That expansion answers
 * requests by splitting the placeholder body into a kind and an argument and reading player data,
 * global data, rules or states from the plugin.
 */
package dev.leo.omnievents.hook;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Rule;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PAPI in both directions: consuming (delegated through the resolver) and,
 * when enabled in the settings, offering the expansion {@code %omni_...%}.
 *
 * <p>Player variables are only returned while the player's data is loaded;
 * gvar is global.
 */
public final class PapiHook {

    private PapiHook() {}

    public static void install(OmniEvents plugin) {
        plugin.placeholders().hook(PlaceholderAPI::setPlaceholders);
        // The expansion is registered only when the placeholderApi setting is on; consuming
        // placeholders is hooked either way.
        if (plugin.settings().placeholderApi()) new Expansion(plugin).register();
    }

    /** %omni_var_x% pvar/gvar cooldown uses state enabled — rest: nulls. */
    static final class Expansion extends PlaceholderExpansion {

        private final OmniEvents plugin;

        Expansion(OmniEvents plugin) {
            this.plugin = plugin;
        }

        @Override
        public @NotNull String getIdentifier() { return "omni"; }

        @Override
        public @NotNull String getAuthor() { return "Example Author"; }

        @Override
        public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }

        /**
         * Returning true keeps the expansion registered when PlaceholderAPI reloads.
         */
        @Override
        public boolean persist() { return true; }

        @Override
        public String onRequest(OfflinePlayer player, @NotNull String params) {
            // Splits at the first underscore only, so "cooldown_daily_reward" gives kind
            // "cooldown" and argument "daily_reward"; a body with no underscore is unknown.
            int underscore = params.indexOf('_');
            if (underscore < 0) return null;
            String kind = params.substring(0, underscore);
            String arg = params.substring(underscore + 1);
            return switch (kind) {
                // An unloaded or missing player yields an empty string rather than null, so the
                // placeholder is still treated as handled.
                case "var", "pvar" -> player == null || !plugin.data().isLoaded(player.getUniqueId())
                        ? "" : Values.str(plugin.data().player(player.getUniqueId()).get(arg));
                case "gvar" -> Values.str(plugin.data().global().get(arg));
                // For the offline-capable kinds a null player becomes a null UUID, which is passed
                // on to the rule and state lookups.
                case "cooldown" -> Values.formatNumber(
                        plugin.rules().cooldownLeftSeconds(arg, player == null ? null : player.getUniqueId()));
                case "uses" -> String.valueOf(
                        plugin.rules().uses(arg, player == null ? null : player.getUniqueId()));
                case "state" -> String.valueOf(
                        plugin.states().isIn(arg, player == null ? null : player.getUniqueId()));
                case "enabled" -> {
                    Rule rule = plugin.rules().get(arg);
                    yield rule == null ? "" : String.valueOf(rule.enabled());
                }
                // Null tells PlaceholderAPI this expansion does not handle the placeholder,
                // leaving the text unchanged.
                default -> null;
            };
        }
    }
}
