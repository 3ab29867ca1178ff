// Stand-in for Paper 1.21.4's org.bukkit.Registry: lookups of keyed game values by their key.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.server.StandinRegistry;

/** The values of one kind, by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = StandinRegistry.of(Enchantment.class);

    Registry<PotionEffectType> EFFECT = StandinRegistry.of(PotionEffectType.class);

    /** The value with that key, or null. */
    @Nullable T get(@NotNull NamespacedKey key);
}
