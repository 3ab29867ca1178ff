// Stand-in plug-in "floodgate": keeps which players are Bedrock and the forms sent to them.
package standin.plugins;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;

import standin.server.StandinServer;

/**
 * Floodgate's API in memory. {@link #setBedrock} marks a player as Bedrock; a form sent to one is printed as
 * {@code [Alex form] ...} and waits, in order, until {@link #answer} answers it.
 */
public class FloodgatePlugin extends JavaPlugin implements FloodgateApi {

    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Deque<StandinSimpleForm>> waiting = new ConcurrentHashMap<>();

    /** Marks the player as playing from Bedrock, or not. */
    public void setBedrock(UUID player, boolean isBedrock) {
        if (isBedrock) {
            bedrock.add(player);
        } else {
            bedrock.remove(player);
        }
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrock.contains(uuid);
    }

    /** Sends the form to an online Bedrock player; false for anyone else. */
    @Override
    public boolean sendForm(UUID uuid, Form form) {
        Player p = getServer().getPlayer(uuid);
        if (p == null || !isFloodgatePlayer(uuid) || !(form instanceof StandinSimpleForm f)) {
            return false;
        }
        waiting.computeIfAbsent(uuid, k -> new ArrayDeque<>()).add(f);
        StringBuilder text = new StringBuilder(f.title());
        if (!f.content().isEmpty()) {
            text.append('\n').append(f.content());
        }
        for (int i = 0; i < f.buttons().size(); i++) {
            text.append("\n[").append(i).append("] ").append(f.buttons().get(i));
        }
        ((StandinServer) getServer()).out(p.getName() + " form", text.toString());
        return true;
    }

    /** The player presses a button of the oldest open form; false when none is open. */
    public boolean answer(UUID player, int button) {
        StandinSimpleForm f = next(player);
        if (f != null) {
            f.answer(button);
        }
        return f != null;
    }

    private StandinSimpleForm next(UUID player) {
        Deque<StandinSimpleForm> q = waiting.get(player);
        return q == null ? null : q.poll();
    }
}
