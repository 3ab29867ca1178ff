// Stand-in for Paper 1.21.4's org.bukkit.enchantments.Enchantment: the enchantments, by key.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

/** An enchantment. */
public abstract class Enchantment implements Keyed {

    public static final Enchantment PROTECTION = enchantment("protection");
    public static final Enchantment FIRE_PROTECTION = enchantment("fire_protection");
    public static final Enchantment FEATHER_FALLING = enchantment("feather_falling");
    public static final Enchantment BLAST_PROTECTION = enchantment("blast_protection");
    public static final Enchantment PROJECTILE_PROTECTION = enchantment("projectile_protection");
    public static final Enchantment RESPIRATION = enchantment("respiration");
    public static final Enchantment AQUA_AFFINITY = enchantment("aqua_affinity");
    public static final Enchantment THORNS = enchantment("thorns");
    public static final Enchantment DEPTH_STRIDER = enchantment("depth_strider");
    public static final Enchantment FROST_WALKER = enchantment("frost_walker");
    public static final Enchantment BINDING_CURSE = enchantment("binding_curse");
    public static final Enchantment SHARPNESS = enchantment("sharpness");
    public static final Enchantment SMITE = enchantment("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = enchantment("bane_of_arthropods");
    public static final Enchantment KNOCKBACK = enchantment("knockback");
    public static final Enchantment FIRE_ASPECT = enchantment("fire_aspect");
    public static final Enchantment LOOTING = enchantment("looting");
    public static final Enchantment SWEEPING_EDGE = enchantment("sweeping_edge");
    public static final Enchantment EFFICIENCY = enchantment("efficiency");
    public static final Enchantment SILK_TOUCH = enchantment("silk_touch");
    public static final Enchantment UNBREAKING = enchantment("unbreaking");
    public static final Enchantment FORTUNE = enchantment("fortune");
    public static final Enchantment POWER = enchantment("power");
    public static final Enchantment PUNCH = enchantment("punch");
    public static final Enchantment FLAME = enchantment("flame");
    public static final Enchantment INFINITY = enchantment("infinity");
    public static final Enchantment LUCK_OF_THE_SEA = enchantment("luck_of_the_sea");
    public static final Enchantment LURE = enchantment("lure");
    public static final Enchantment LOYALTY = enchantment("loyalty");
    public static final Enchantment IMPALING = enchantment("impaling");
    public static final Enchantment RIPTIDE = enchantment("riptide");
    public static final Enchantment CHANNELING = enchantment("channeling");
    public static final Enchantment MULTISHOT = enchantment("multishot");
    public static final Enchantment QUICK_CHARGE = enchantment("quick_charge");
    public static final Enchantment PIERCING = enchantment("piercing");
    public static final Enchantment MENDING = enchantment("mending");
    public static final Enchantment VANISHING_CURSE = enchantment("vanishing_curse");

    /**
     * Each constant is a new object that knows only its key and is built without any registry;
     * Bukkit takes the constants from the server's enchantment registry, and they carry levels,
     * targets and conflicts.
     */
    private static Enchantment enchantment(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override
            public @NotNull NamespacedKey getKey() {
                return k;
            }
        };
    }
}
