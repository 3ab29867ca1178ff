// Stand-in for Paper 1.21.4's org.bukkit.inventory.meta.ItemMeta: an item's name, lore, enchantments, flags and data.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** The data of an item beyond its type and amount. */
public interface ItemMeta extends Cloneable, ConfigurationSerializable, PersistentDataHolder {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    Map<Enchantment, Integer> getEnchants();

    /** Adds the enchantment; false if it was already there at that level. */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    void setEnchantmentGlintOverride(Boolean override);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    void addItemFlags(ItemFlag... itemFlags);

    void setItemModel(NamespacedKey itemModel);

    ItemMeta clone();
}
