// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerItemMendEvent.
package org.bukkit.event.player;

import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Mending repairs a player's item with an experience orb. */
public class PlayerItemMendEvent extends PlayerEvent implements Cancellable {

    private final ItemStack item;
    private final EquipmentSlot slot;
    private final ExperienceOrb experienceOrb;
    /**
     * No setter here, unlike Bukkit, whose setRepairAmount lets a listener change the repair.
     */
    private int repairAmount;
    private boolean cancelled;

    public PlayerItemMendEvent(Player who, ItemStack item, EquipmentSlot slot, ExperienceOrb experienceOrb,
            int repairAmount) {
        super(who);
        this.item = item;
        this.slot = slot;
        this.experienceOrb = experienceOrb;
        this.repairAmount = repairAmount;
    }

    public ItemStack getItem() {
        return item;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public ExperienceOrb getExperienceOrb() {
        return experienceOrb;
    }

    public int getRepairAmount() {
        return repairAmount;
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
