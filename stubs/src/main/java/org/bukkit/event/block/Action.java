// Stand-in for Paper 1.21.4's org.bukkit.event.block.Action.
package org.bukkit.event.block;

/** What a player's interaction was. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
