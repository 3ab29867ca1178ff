// Stand-in for Paper 1.21.4's org.bukkit.attribute.Attribute: the entity attributes the plug-in reads and sets.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An entity attribute, identified by its key. */
public interface Attribute extends Keyed {

    Attribute MAX_HEALTH = attribute("max_health");
    Attribute SCALE = attribute("scale");

    private static Attribute attribute(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return () -> k;
    }
}
