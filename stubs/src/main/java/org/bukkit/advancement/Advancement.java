// Stand-in for Paper 1.21.4's org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import org.bukkit.Keyed;

/** An advancement, known by its key. */
public interface Advancement extends Keyed {
}
