// Stand-in for Floodgate 2.2's org.geysermc.floodgate.api.FloodgateApi: the members FloodgateForms reflects.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.cumulus.form.Form;

/** Floodgate's API: which players are Bedrock and sending them forms. */
public interface FloodgateApi {

    /** The API of the running floodgate plug-in. */
    static FloodgateApi getInstance() {
        return (FloodgateApi) Bukkit.getPluginManager().getPlugin("floodgate");
    }

    boolean isFloodgatePlayer(UUID uuid);

    boolean sendForm(UUID uuid, Form form);
}
