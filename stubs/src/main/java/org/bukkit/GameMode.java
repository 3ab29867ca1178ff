// Stand-in for Paper 1.21.4's org.bukkit.GameMode.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
