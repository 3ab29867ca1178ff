// Stand-in for Paper 1.21.4's org.bukkit.inventory.ItemStack: a type, an amount and optional meta.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items. Meta equal to the type's empty meta is not kept. */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (the type's empty meta when none is set); {@code null} for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type.isAir() ? null : Bukkit.getItemFactory().getItemMeta(type);
    }

    /** Keeps a copy of the meta; {@code null} or empty meta clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = Bukkit.getItemFactory().equals(itemMeta, null) ? null : itemMeta.clone();
        return true;
    }

    /** Edits a copy of the meta and sets it back. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        int hash = 31 + type.hashCode();
        hash = hash * 31 + amount;
        return hash * 31 + (meta == null ? 0 : meta.hashCode());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (meta != null) out.put("meta", meta);
        return out;
    }

    /** The stack as bytes (here the UTF-8 text of a YAML document holding it). */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        YamlConfiguration y = new YamlConfiguration();
        y.set("item", this);
        return y.saveToString().getBytes(StandardCharsets.UTF_8);
    }

    /** The stack {@link #serializeAsBytes()} wrote. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IllegalArgumentException("Not a serialized item stack", e);
        }
        if (!(y.get("item") instanceof ItemStack it)) throw new IllegalArgumentException("Not a serialized item stack");
        return it;
    }

    /** The stack from {@link #serialize()}'s map. */
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack it = new ItemStack(Material.valueOf(String.valueOf(args.get("type"))),
                args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta m) it.setItemMeta(m);
        return it;
    }
}
