// Stand-in server: in-memory ItemMeta (every meta is Damageable, as in Paper), with SkullMeta and FireworkMeta kinds.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item's meta: name, lore, model data, enchantments, flags, damage and custom data. */
public class StandinItemMeta implements Damageable {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glintOverride;
    private boolean unbreakable;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private NamespacedKey itemModel;
    private int damage;
    private StandinPersistentDataContainer data = new StandinPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /** Levels above the enchantment's maximum are kept too: the level restriction is not checked. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Paper stores nothing and returns false when ignoreLevelRestriction is false and the
        // level lies outside the enchantment's start-to-max range. Here every level is stored, and
        // the result only says whether the level changed: adding level 3 over an existing 3 gives
        // false.
        Integer old = enchants.put(Objects.requireNonNull(ench, "ench"), level);
        return old == null || old != level;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public StandinPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether nothing is set: the meta an item has by default. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty()
                && glintOverride == null && !unbreakable && flags.isEmpty() && itemModel == null && damage == 0
                && data.isEmpty();
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta c = (StandinItemMeta) super.clone();
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandinItemMeta m
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && Objects.equals(glintOverride, m.glintOverride) && unbreakable == m.unbreakable
                && flags.equals(m.flags) && Objects.equals(itemModel, m.itemModel) && damage == m.damage
                && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, glintOverride, unbreakable, flags,
                itemModel, damage, data);
    }

    /** Paper's name for the kind of meta. */
    String metaType() {
        return "UNSPECIFIC";
    }

    @Override
    public String toString() {
        return metaType() + "_META:" + serialize();
    }

    /** The meta as configuration values; names and lore as JSON text. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("meta-type", metaType());
        if (displayName != null) m.put("display-name", JSON.serialize(displayName));
        if (lore != null) m.put("lore", lore.stream().map(JSON::serialize).toList());
        if (customModelData != null) m.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
            m.put("enchants", e);
        }
        if (glintOverride != null) m.put("enchantment-glint-override", glintOverride);
        if (unbreakable) m.put("Unbreakable", true);
        if (!flags.isEmpty()) m.put("ItemFlags", flags.stream().map(Enum::name).toList());
        if (itemModel != null) m.put("item-model", itemModel.toString());
        if (damage != 0) m.put("Damage", damage);
        if (!data.isEmpty()) m.put("PublicBukkitValues", data.serialize());
        return m;
    }

    /** The meta {@link #serialize()} described. */
    public static StandinItemMeta deserialize(Map<String, Object> args) {
        StandinItemMeta m = switch (String.valueOf(args.get("meta-type"))) {
            case "SKULL" -> new Skull();
            case "FIREWORK" -> new Firework();
            default -> new StandinItemMeta();
        };
        if (args.get("display-name") != null) m.displayName = JSON.deserialize(String.valueOf(args.get("display-name")));
        if (args.get("lore") instanceof List<?> l) m.lore = l.stream().map(o -> JSON.deserialize(String.valueOf(o))).toList();
        if (args.get("custom-model-data") instanceof Number n) m.customModelData = n.intValue();
        if (args.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> {
            Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(k)));
            if (ench != null && v instanceof Number n) m.enchants.put(ench, n.intValue());
        });
        if (args.get("enchantment-glint-override") instanceof Boolean b) m.glintOverride = b;
        m.unbreakable = Boolean.TRUE.equals(args.get("Unbreakable"));
        if (args.get("ItemFlags") instanceof List<?> l) for (Object o : l) m.flags.add(ItemFlag.valueOf(String.valueOf(o)));
        if (args.get("item-model") != null) m.itemModel = NamespacedKey.fromString(String.valueOf(args.get("item-model")));
        if (args.get("Damage") instanceof Number n) m.damage = n.intValue();
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> d) m.data = StandinPersistentDataContainer.deserialize(d);
        m.read(args);
        return m;
    }

    /** Reads the values of this kind of meta. */
    void read(Map<String, Object> args) {
    }

    /** A player head's meta: the profile it shows. */
    public static final class Skull extends StandinItemMeta implements SkullMeta {
        private PlayerProfile profile;

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            this.profile = profile;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && profile == null;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(profile, ((Skull) o).profile);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(profile);
        }

        @Override
        String metaType() {
            return "SKULL";
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> m = super.serialize();
            if (profile != null) {
                Map<String, Object> p = new LinkedHashMap<>();
                if (profile.getName() != null) p.put("name", profile.getName());
                if (profile.getId() != null) p.put("uuid", profile.getId().toString());
                for (ProfileProperty pp : profile.getProperties()) p.put(pp.getName(), pp.getValue());
                m.put("skull-owner", p);
            }
            return m;
        }

        @Override
        void read(Map<String, Object> args) {
            if (!(args.get("skull-owner") instanceof Map<?, ?> p)) return;
            Object id = p.get("uuid"), name = p.get("name");
            profile = Bukkit.createProfile(id == null ? null : UUID.fromString(String.valueOf(id)),
                    name == null ? null : String.valueOf(name));
            p.forEach((k, v) -> {
                if (!k.equals("uuid") && !k.equals("name")) {
                    profile.setProperty(new ProfileProperty(String.valueOf(k), String.valueOf(v)));
                }
            });
        }
    }

    /** A firework rocket's meta: its effects and flight power. Only the power is saved. */
    public static final class Firework extends StandinItemMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(Objects.requireNonNull(effect, "effect"));
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than 0 or greater than 255");
            this.power = power;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && effects.isEmpty() && power == 0;
        }

        @Override
        public Firework clone() {
            Firework c = (Firework) super.clone();
            c.effects = new ArrayList<>(effects);
            return c;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && effects.equals(((Firework) o).effects) && power == ((Firework) o).power;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + effects.hashCode() * 7 + power;
        }

        @Override
        String metaType() {
            return "FIREWORK";
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> m = super.serialize();
            // Paper also saves the effects, under "firework-effects". Here they are dropped, so a
            // deserialized rocket meta has no effects and equals no longer matches the original.
            if (power != 0) m.put("power", power);
            return m;
        }

        @Override
        void read(Map<String, Object> args) {
            if (args.get("power") instanceof Number n) power = n.intValue();
        }
    }
}
