// Stand-in for Paper 1.21.4's org.bukkit.event.server.TabCompleteEvent.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A sender asks for command completions. */
public class TabCompleteEvent extends Event implements Cancellable {

    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * Paper rejects a null sender, buffer or completions with IllegalArgumentException; this stub
     * checks nothing, and null completions fail in the copy with NullPointerException.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        this.completions = new ArrayList<>(completions);
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = new ArrayList<>(completions);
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
