// Stand-in for Paper 1.21.4's org.bukkit.Keyed: an object identified by a namespaced key.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.jetbrains.annotations.NotNull;

/** An object with a {@link NamespacedKey}. */
public interface Keyed extends net.kyori.adventure.key.Keyed {

    @NotNull NamespacedKey getKey();

    @Override
    default @NotNull Key key() {
        return getKey();
    }
}
