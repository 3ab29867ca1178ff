// Stand-in for Paper 1.21.4's org.bukkit.event.block.SignChangeEvent.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player writes a sign. */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    /**
     * side is ignored here; Bukkit keeps it and returns it from getSide().
     */
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = adventure$lines;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return lines;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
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
