package dev.leo.omnievents.hook;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.InternalStructure;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import dev.leo.omnievents.trigger.ReceivedChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Intercepts the outgoing chat packets ({@code SYSTEM_CHAT},
 * {@code DISGUISED_CHAT} and {@code CHAT}) and fires a
 * {@link ReceivedChatEvent} for each one a player receives; cancelling the
 * event drops the packet.
 *
 * <p>Each player is rate limited per second, so a rule that answers its own
 * messages cannot loop endlessly.
 */
public final class ChatPackets {

    private final Plugin plugin;
    private final IntSupplier perSecond;
    private final PacketAdapter adapter;
    private volatile boolean listening;
    private final Map<UUID, long[]> rate = new ConcurrentHashMap<>();
    private volatile long lastWarn;
    private volatile boolean readWarned;

    public ChatPackets(Plugin plugin, IntSupplier perSecond) {
        this.plugin = plugin;
        this.perSecond = perSecond;
        this.adapter = new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Server.SYSTEM_CHAT, PacketType.Play.Server.DISGUISED_CHAT,
                PacketType.Play.Server.CHAT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                ChatPackets.this.handle(event);
            }
        };
    }

    public synchronized void listen(boolean on) {
        if (on == listening) return;
        if (on) ProtocolLibrary.getProtocolManager().addPacketListener(adapter);
        else ProtocolLibrary.getProtocolManager().removePacketListener(adapter);
        listening = on;
        if (!on) rate.clear();
    }

    public boolean listening() { return listening; }

    private void handle(PacketEvent event) {
        if (event.isCancelled()) return;
        try {
            Player player = event.getPlayer();
            // Temporary players (not yet fully logged in) are skipped.
            if (player == null || event.isPlayerTemporary()) return;
            PacketContainer packet = event.getPacket();
            PacketType t = event.getPacketType();
            // Overlay (action bar) system messages are not chat.
            if (t == PacketType.Play.Server.SYSTEM_CHAT
                    && Boolean.TRUE.equals(packet.getBooleans().readSafely(0))) return;

            Component c = read(packet, t);
            if (c == null) return;
            // Only readable chat packets count towards the rate limit.
            if (!allow(player)) return;

            String type = t == PacketType.Play.Server.SYSTEM_CHAT ? "SYSTEM"
                    : t == PacketType.Play.Server.DISGUISED_CHAT ? "DISGUISED" : "PLAYER";
            ReceivedChatEvent e = new ReceivedChatEvent(!Bukkit.isPrimaryThread(), player,
                    PlainTextComponentSerializer.plainText().serialize(c),
                    LegacyComponentSerializer.legacyAmpersand().serialize(c),
                    GsonComponentSerializer.gson().serialize(c), type);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) event.setCancelled(true);
        } catch (RuntimeException | LinkageError ex) {
            // Warn once only, then let unreadable packets through silently.
            if (!readWarned) {
                readWarned = true;
                plugin.getLogger().warning("player_receive_chat: no se pudo leer un paquete de chat ("
                        + ex + "); se deja pasar sin cambios. Revisa la versión de ProtocolLib.");
            }
        }
    }

    /**
     * Extracts the message: first from chat component fields (JSON), then
     * from any Adventure component field, and for {@code CHAT} packets as a
     * last resort from the first string of an inner structure.
     */
    private static Component read(PacketContainer packet, PacketType t) {
        StructureModifier<WrappedChatComponent> chat = packet.getChatComponents();
        for (int i = 0; i < chat.size(); i++) {
            int k = i;
            WrappedChatComponent w = safely(() -> chat.readSafely(k));
            if (w != null && w.getJson() != null)
                return GsonComponentSerializer.gson().deserialize(w.getJson());
        }
        StructureModifier<Object> raw = packet.getModifier();
        for (int i = 0; i < raw.size(); i++) {
            int k = i;
            Object o = safely(() -> raw.readSafely(k));
            if (o instanceof Component c) return c;
        }
        // Plain strings are only trusted for CHAT packets.
        if (t == PacketType.Play.Server.CHAT) {
            StructureModifier<InternalStructure> structures = packet.getStructures();
            for (int i = 0; i < structures.size(); i++) {
                int k = i;
                InternalStructure s = safely(() -> structures.readSafely(k));
                String text = s == null ? null : safely(() -> s.getStrings().readSafely(0));
                if (text != null) return Component.text(text);
            }
        }
        return null;
    }

    /** Field read that fails on this version's layout: null instead of crashing. */
    private static <T> T safely(Supplier<T> f) {
        try { return f.get(); } catch (RuntimeException ignored) { return null; }
    }

    private boolean allow(Player player) {
        long now = System.currentTimeMillis();
        long second = now / 1000;
        long[] counter = rate.computeIfAbsent(player.getUniqueId(), k -> new long[2]);
        synchronized (counter) {
            if (counter[0] != second) { counter[0] = second; counter[1] = 0; }
            if (++counter[1] <= perSecond.getAsInt()) return true;
        }
        if (now - lastWarn > 60_000L) {
            lastWarn = now;
            plugin.getLogger().warning("player_receive_chat: " + player.getName()
                    + " recibió más de " + perSecond.getAsInt()
                    + " mensajes en un segundo; los demás no disparan reglas "
                    + "(¿una regla que se responde a sí misma? protocollib.max-messages-per-second)");
        }
        return false;
    }

    public void forget(UUID player) { rate.remove(player); }
}
