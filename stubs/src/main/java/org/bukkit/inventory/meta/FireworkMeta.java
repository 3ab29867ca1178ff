// Stand-in for Paper 1.21.4's org.bukkit.inventory.meta.FireworkMeta: a rocket's effects and power.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

/** A firework rocket's meta. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect) throws IllegalArgumentException;

    int getPower();

    /** The flight power, 0 to 255. */
    void setPower(int power) throws IllegalArgumentException;

    @Override
    FireworkMeta clone();
}
