package dev.leo.omnievents.trigger;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Evento de OmniEvents: se lanza cuando un jugador RECIBE un mensaje de chat.
 *
 * <p>Una regla puede cancelarlo con {@link #setCancelled}.
 */
public final class ReceivedChatEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    /** Texto plano del mensaje. */
    private final String message;
    /** El mensaje en formato clásico (legacy). */
    private final String legacy;
    /** El componente serializado a JSON. */
    private final String json;
    /** Tipo u origen del mensaje. */
    private final String type;

    private boolean cancelled;

    public ReceivedChatEvent(boolean async, Player player, String message, String legacy, String json, String type) {
        super(async);
        this.player = player;
        this.message = message;
        this.legacy = legacy;
        this.json = json;
        this.type = type;
    }

    /** El jugador que va a recibir el mensaje. */
    public Player getPlayer() {
        return player;
    }

    /** El texto plano del mensaje. */
    public String getMessage() {
        return message;
    }

    /** El mensaje en formato clásico. */
    public String getLegacy() {
        return legacy;
    }

    /** El componente serializado a JSON. */
    public String getJson() {
        return json;
    }

    /** Tipo u origen del mensaje. */
    public String getType() {
        return type;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
