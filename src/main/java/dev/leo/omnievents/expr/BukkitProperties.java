/*
 * Registers named read accessors on a Properties catalog for Bukkit types (command senders,
 * entities, living entities, players, locations, blocks, item stacks and worlds), so expressions
 * can read values such as "x", "lore" or "enchants" from these objects. register must run with the
 * target Properties before those names can be looked up, and each alias pairs a class, a name and
 * a function over that type. Many numeric results are cast to double, lore comes back as a list
 * and enchantments as a map, and states plus two private helpers supply derived values.
 */
package dev.leo.omnievents.expr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.ServerOperator;

/**
 * Catálogo de propiedades legibles para el DSL sobre tipos Bukkit.
 */
public final class BukkitProperties {

    private BukkitProperties() {}

    /** Estados de un BlockData entre corchetes: "cake[bites=2]" -> "bites=2". */
    public static String states(String blockData) {
        // "cake[bites=2]" gives i=4 and ends with ']', so substring(5, 12) yields "bites=2"; with
        // no '[' or no trailing ']' the result is the empty string.
        int i = blockData.indexOf('[');
        return i >= 0 && blockData.endsWith("]") ? blockData.substring(i + 1, blockData.length() - 1) : "";
    }

    /**
     * Holds no state of its own; every entry is a lambda or method reference that runs only when
     * the alias is read, so values reflect the object at read time.
     */
    public static void register(Properties p) {
        // Identidad
        p.alias(CommandSender.class, "name", CommandSender::getName);
        p.alias(Entity.class, "type", Entity::getType);
        p.alias(Entity.class, "uuid", e -> e.getUniqueId().toString());
        // Refs compuestas visibles
        p.alias(Entity.class, "world", Entity::getWorld);
        p.alias(Entity.class, "location", Entity::getLocation);

        // Entity (genérico)
        p.alias(Entity.class, "x", e -> e.getLocation().getX());
        p.alias(Entity.class, "y", e -> e.getLocation().getY());
        p.alias(Entity.class, "z", e -> e.getLocation().getZ());
        // getBlockX is the floored coordinate, so x = -0.5 gives -1.0 here while "x" gives -0.5.
        p.alias(Entity.class, "block_x", e -> (double) e.getLocation().getBlockX());
        p.alias(Entity.class, "block_y", e -> (double) e.getLocation().getBlockY());
        p.alias(Entity.class, "block_z", e -> (double) e.getLocation().getBlockZ());
        p.alias(Entity.class, "custom_name", e -> e.customName());   // null si no tiene
        p.alias(Entity.class, "is_player", e -> e instanceof Player);

        // LivingEntity
        p.alias(LivingEntity.class, "max_health", e -> maxHealth(e));
        p.alias(LivingEntity.class, "alive", e -> !e.isDead());

        // Player
        p.alias(Player.class, "displayname", Player::displayName);
        p.alias(Player.class, "food", HumanEntity::getFoodLevel);
        p.alias(Player.class, "item", e -> e.getInventory().getItemInMainHand());
        p.alias(Player.class, "offhand", e -> e.getInventory().getItemInOffHand());
        p.alias(Player.class, "helmet", e -> e.getInventory().getHelmet());
        p.alias(Player.class, "chestplate", e -> e.getInventory().getChestplate());
        p.alias(Player.class, "leggings", e -> e.getInventory().getLeggings());
        p.alias(Player.class, "boots", e -> e.getInventory().getBoots());
        p.alias(Player.class, "op", ServerOperator::isOp);

        // ip solo informativo; usar con cuidado.
        p.alias(Player.class, "ip", e -> e.getAddress() == null ? null : e.getAddress().getAddress().getHostAddress());
        p.alias(Player.class, "first_join", e -> !e.hasPlayedBefore()); // true si es su 1ª vez
        p.alias(Player.class, "online", OfflinePlayer::isOnline);
        p.alias(Player.class, "ping", Player::getPing);            // ms
        p.alias(Player.class, "locale", e -> e.locale().toString());
        // Cantidad de slots vacíos del inventario (almacenamiento).
        p.alias(Player.class, "empty_slots", e -> {
            int n = 0;
            for (ItemStack it : e.getInventory().getStorageContents()) {
                if (it == null || it.getType().isAir()) n++;
            }
            return (double) n;
        });

        // Location
        p.alias(Location.class, "world", Location::getWorld);
        p.alias(Location.class, "block", Location::getBlock);
        p.alias(Location.class, "block_x", l -> (double) l.getBlockX());
        p.alias(Location.class, "block_y", l -> (double) l.getBlockY());
        p.alias(Location.class, "block_z", l -> (double) l.getBlockZ());
        p.alias(Location.class, "biome", l -> l.getBlock().getBiome());

        // Block
        p.alias(Block.class, "type", Block::getType);
        p.alias(Block.class, "world", Block::getWorld);
        p.alias(Block.class, "location", Block::getLocation);
        p.alias(Block.class, "x", b -> (double) b.getX());
        p.alias(Block.class, "y", b -> (double) b.getY());
        p.alias(Block.class, "z", b -> (double) b.getZ());
        p.alias(Block.class, "light", b -> (double) b.getLightLevel());
        p.alias(Block.class, "data", b -> b.getBlockData().getAsString());
        // Feeds the full block data string through states, keeping only the text between the
        // brackets.
        p.alias(Block.class, "states", b -> states(b.getBlockData().getAsString()));
        p.alias(Block.class, "powered", Block::isBlockPowered);

        // ItemStack
        p.alias(ItemStack.class, "type", ItemStack::getType);
        p.alias(ItemStack.class, "amount", i -> (double) i.getAmount());
        p.alias(ItemStack.class, "air", i -> i.getType().isAir());
        // Same result as "air", available under a second name.
        p.alias(ItemStack.class, "is_air", i -> i.getType().isAir());
        p.alias(ItemStack.class, "name", i -> {
            var m = i.getItemMeta();
            // The result type varies: a display name Component when meta exists and has a name,
            // otherwise the empty string.
            return m != null && m.hasDisplayName() ? m.displayName() : "";
        });
        p.alias(ItemStack.class, "has_name", i -> i.getItemMeta() != null && i.getItemMeta().hasDisplayName());
        // Lore como LISTA de líneas normalizadas (Component -> valor plano).
        p.alias(ItemStack.class, "lore", i -> {
            List<Object> out = new ArrayList<>();
            var m = i.getItemMeta();
            if (m != null && m.lore() != null) {
                for (Component c : m.lore()) out.add(Values.normalize(c));
            }
            return out;
        });
        p.alias(ItemStack.class, "model", BukkitProperties::model);
        // Encantamientos como MAPA nombre->nivel; sin encantar -> mapa vacío.
        // Clave = nombre simple de la clave del encantamiento.
        p.alias(ItemStack.class, "enchants", i -> {
            Map<String, Object> out = new LinkedHashMap<>();
            i.getEnchantments().forEach((e, lvl) -> out.put(e.getKey().getKey(), (double) lvl));
            return out;
        });
        // Durabilidad: max_durability - damage; 0 si no es dañable.
        p.alias(ItemStack.class, "durability", i -> {
            var meta = i.getItemMeta();
            // With max durability 250 and damage 10 this yields 240.0; null meta fails the
            // instanceof test and also gives 0.0.
            return meta instanceof Damageable d ? (double) (i.getType().getMaxDurability() - d.getDamage()) : 0.0;
        });
        p.alias(ItemStack.class, "max_durability", i -> (double) i.getType().getMaxDurability());
        p.alias(ItemStack.class, "unbreakable", i -> i.getItemMeta() != null && i.getItemMeta().isUnbreakable());

        // World
        p.alias(World.class, "players", w -> (double) w.getPlayers().size());
        p.alias(World.class, "day", w -> {
            long t = w.getTime();
            // Time 0 yields true, time 18000 yields false, time 23900 yields true.
            return t < 12300L || t > 23850L;   // día de Minecraft
        });
        p.alias(World.class, "storm", World::hasStorm);
        p.alias(World.class, "thunder", World::isThundering);
    }

    /**
     * Reads the MAX_HEALTH attribute value, which includes modifiers, falling back to 20.0 when
     * the attribute is absent.
     */
    private static double maxHealth(LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attribute.MAX_HEALTH);
        return a == null ? 20.0 : a.getValue();
    }


    /**
     * Returns the custom model data as a double, or 0.0 when there is no meta or no custom model
     * data is set.
     */
    private static Object model(ItemStack i) {
        var m = i.getItemMeta();
        return m != null && m.hasCustomModelData() ? (double) m.getCustomModelData() : 0.0;
    }
}
