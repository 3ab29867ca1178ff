// Stand-in for Paper 1.21.4's org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private Component deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;

    /**
     * newExp, newTotalExp and newLevel are ignored in this stub; Paper keeps them for getNewExp,
     * getNewTotalExp and getNewLevel.
     */
    public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp,
            int newExp, int newTotalExp, int newLevel, Component deathMessage) {
        super(player, damageSource, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }
}
