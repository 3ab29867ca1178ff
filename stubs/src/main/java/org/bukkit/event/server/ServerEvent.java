// Stand-in for Paper 1.21.4's org.bukkit.event.server.ServerEvent.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** An event about the server. */
public abstract class ServerEvent extends Event {

    public ServerEvent() {
    }
}
