package dev.leo.omnievents.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Evento de la API: una regla pasó sus condiciones y va a correr sus acciones.
 * Solo se lanza si algún plugin lo escucha. No se puede cancelar.
 */
public final class OmniRuleFireEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String rule;
    private final String trigger;
    private final Player player;
    private final String branch;

    public OmniRuleFireEvent(boolean async, String rule, String trigger, Player player, String branch) {
        super(async);
        this.rule = rule;
        this.trigger = trigger;
        this.player = player;
        this.branch = branch;
    }

    /** true si algún plugin escucha este evento. */
    public static boolean listened() {
        return HANDLERS.getRegisteredListeners().length > 0;
    }

    /** El nombre de la regla. */
    public String getRule() {
        return rule;
    }

    /** El nombre de su disparador. */
    public String getTrigger() {
        return trigger;
    }

    /** El jugador del disparo, o null si no hay. */
    public Player getPlayer() {
        return player;
    }

    /** La rama que corre (p. ej. {@code actions}). */
    public String getBranch() {
        return branch;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
