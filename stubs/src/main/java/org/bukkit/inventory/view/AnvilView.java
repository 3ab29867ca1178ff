// Stand-in for Paper 1.21.4's org.bukkit.inventory.view.AnvilView: an open anvil.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

/** An anvil's window: the name typed and the repair cost in levels. */
public interface AnvilView extends InventoryView {

    String getRenameText();

    int getRepairCost();
}
