// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerAdvancementDoneEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player completes an advancement. */
public class PlayerAdvancementDoneEvent extends PlayerEvent {

    private final Advancement advancement;
    /**
     * Final with no setter here; Paper's event also lets a listener replace this message.
     */
    private final Component message;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement, Component message) {
        super(who);
        this.advancement = advancement;
        this.message = message;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    public Component message() {
        return message;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
