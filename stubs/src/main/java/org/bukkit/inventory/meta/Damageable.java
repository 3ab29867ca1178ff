// Stand-in for Paper 1.21.4's org.bukkit.inventory.meta.Damageable: an item's damage.
package org.bukkit.inventory.meta;

/** Meta with damage: how much durability has been used. */
public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);

    @Override
    Damageable clone();
}
