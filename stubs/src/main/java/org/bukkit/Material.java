// Stand-in for Paper 1.21.4's org.bukkit.Material: common blocks and items, with their stack size and durability.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A block or item type. */
public enum Material implements Keyed {
    AIR(true),
    CAVE_AIR(true),
    VOID_AIR(true),
    STONE,
    GRANITE,
    DIORITE,
    ANDESITE,
    DEEPSLATE,
    COBBLESTONE,
    GRASS_BLOCK,
    DIRT,
    SAND,
    RED_SAND,
    GRAVEL,
    CLAY,
    SNOW_BLOCK,
    ICE,
    OAK_LOG,
    SPRUCE_LOG,
    BIRCH_LOG,
    OAK_PLANKS,
    SPRUCE_PLANKS,
    BIRCH_PLANKS,
    OAK_LEAVES,
    OAK_STAIRS,
    OAK_SLAB,
    OAK_FENCE,
    OAK_DOOR,
    STONE_BRICKS,
    BRICKS,
    GLASS,
    WHITE_WOOL,
    RED_WOOL,
    BLUE_WOOL,
    OBSIDIAN,
    BEDROCK,
    NETHERRACK,
    END_STONE,
    COAL_ORE,
    IRON_ORE,
    GOLD_ORE,
    DIAMOND_ORE,
    EMERALD_ORE,
    REDSTONE_ORE,
    LAPIS_ORE,
    COPPER_ORE,
    DEEPSLATE_COAL_ORE,
    DEEPSLATE_IRON_ORE,
    DEEPSLATE_GOLD_ORE,
    DEEPSLATE_DIAMOND_ORE,
    DEEPSLATE_EMERALD_ORE,
    DEEPSLATE_REDSTONE_ORE,
    DEEPSLATE_LAPIS_ORE,
    COAL_BLOCK,
    IRON_BLOCK,
    GOLD_BLOCK,
    DIAMOND_BLOCK,
    EMERALD_BLOCK,
    REDSTONE_BLOCK,
    LAPIS_BLOCK,
    NETHERITE_BLOCK,
    CHEST,
    TRAPPED_CHEST,
    ENDER_CHEST,
    BARREL,
    CRAFTING_TABLE,
    FURNACE,
    ANVIL,
    ENCHANTING_TABLE,
    BOOKSHELF,
    GRINDSTONE,
    HOPPER,
    DISPENSER,
    DROPPER,
    TNT,
    TORCH,
    LANTERN,
    GLOWSTONE,
    SEA_LANTERN,
    BEACON,
    SPAWNER,
    LEVER,
    STONE_BUTTON,
    OAK_BUTTON,
    STONE_PRESSURE_PLATE,
    REDSTONE_LAMP,
    NOTE_BLOCK,
    JUKEBOX,
    /**
     * Stacks to 64 here through the no-argument constructor, though cake stacks to 1 in Minecraft.
     */
    CAKE,
    /**
     * Beds stack to 64 here, but only to 1 in Minecraft.
     */
    WHITE_BED,
    RED_BED,
    CACTUS,
    SUGAR_CANE,
    PUMPKIN,
    MELON,
    HAY_BLOCK,
    SPONGE,
    SLIME_BLOCK,
    BARRIER,
    COMMAND_BLOCK,
    STRUCTURE_BLOCK,
    PLAYER_HEAD,
    ZOMBIE_HEAD,
    SKELETON_SKULL,
    WHITE_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    WATER(false),
    LAVA(false),
    FIRE(false),
    NETHER_PORTAL(false),
    END_PORTAL(false),
    /**
     * Block-only here, so isItem is false and the stack size is 0, while Bukkit's WHEAT is both
     * the crop block and an item that stacks to 64.
     */
    WHEAT(false),
    CARROTS(false),
    POTATOES(false),
    DIAMOND(64),
    EMERALD(64),
    COAL(64),
    CHARCOAL(64),
    IRON_INGOT(64),
    GOLD_INGOT(64),
    COPPER_INGOT(64),
    NETHERITE_INGOT(64),
    IRON_NUGGET(64),
    GOLD_NUGGET(64),
    REDSTONE(64),
    LAPIS_LAZULI(64),
    QUARTZ(64),
    STICK(64),
    STRING(64),
    FEATHER(64),
    GUNPOWDER(64),
    LEATHER(64),
    PAPER(64),
    BOOK(64),
    BONE(64),
    SLIME_BALL(64),
    BLAZE_ROD(64),
    ENDER_EYE(64),
    NETHER_STAR(64),
    FLINT(64),
    ARROW(64),
    APPLE(64),
    GOLDEN_APPLE(64),
    ENCHANTED_GOLDEN_APPLE(64),
    BREAD(64),
    COOKED_BEEF(64),
    BEEF(64),
    COOKED_PORKCHOP(64),
    COOKED_CHICKEN(64),
    CARROT(64),
    GOLDEN_CARROT(64),
    POTATO(64),
    BAKED_POTATO(64),
    MELON_SLICE(64),
    WHEAT_SEEDS(64),
    ROTTEN_FLESH(64),
    SPIDER_EYE(64),
    EXPERIENCE_BOTTLE(64),
    FIREWORK_ROCKET(64),
    FIREWORK_STAR(64),
    CLOCK(64),
    COMPASS(64),
    MAP(64),
    NAME_TAG(64),
    LEAD(64),
    ENDER_PEARL(16),
    SNOWBALL(16),
    EGG(16),
    BUCKET(16),
    WATER_BUCKET(1),
    LAVA_BUCKET(1),
    MILK_BUCKET(1),
    POTION(1),
    SPLASH_POTION(1),
    ENCHANTED_BOOK(1),
    WRITABLE_BOOK(1),
    /**
     * Stacks to 1 here, but written books stack to 16 in Minecraft.
     */
    WRITTEN_BOOK(1),
    SADDLE(1),
    TOTEM_OF_UNDYING(1),
    WOODEN_SWORD(1, 59),
    STONE_SWORD(1, 131),
    IRON_SWORD(1, 250),
    GOLDEN_SWORD(1, 32),
    DIAMOND_SWORD(1, 1561),
    NETHERITE_SWORD(1, 2031),
    WOODEN_PICKAXE(1, 59),
    STONE_PICKAXE(1, 131),
    IRON_PICKAXE(1, 250),
    GOLDEN_PICKAXE(1, 32),
    DIAMOND_PICKAXE(1, 1561),
    NETHERITE_PICKAXE(1, 2031),
    IRON_AXE(1, 250),
    DIAMOND_AXE(1, 1561),
    IRON_SHOVEL(1, 250),
    DIAMOND_SHOVEL(1, 1561),
    IRON_HOE(1, 250),
    DIAMOND_HOE(1, 1561),
    BOW(1, 384),
    CROSSBOW(1, 465),
    TRIDENT(1, 250),
    FISHING_ROD(1, 64),
    SHEARS(1, 238),
    FLINT_AND_STEEL(1, 64),
    SHIELD(1, 336),
    ELYTRA(1, 432),
    MACE(1, 500),
    LEATHER_HELMET(1, 55),
    LEATHER_CHESTPLATE(1, 80),
    LEATHER_LEGGINGS(1, 75),
    LEATHER_BOOTS(1, 65),
    CHAINMAIL_HELMET(1, 165),
    CHAINMAIL_CHESTPLATE(1, 240),
    CHAINMAIL_LEGGINGS(1, 225),
    CHAINMAIL_BOOTS(1, 195),
    IRON_HELMET(1, 165),
    IRON_CHESTPLATE(1, 240),
    IRON_LEGGINGS(1, 225),
    IRON_BOOTS(1, 195),
    GOLDEN_HELMET(1, 77),
    GOLDEN_CHESTPLATE(1, 112),
    GOLDEN_LEGGINGS(1, 105),
    GOLDEN_BOOTS(1, 91),
    DIAMOND_HELMET(1, 363),
    DIAMOND_CHESTPLATE(1, 528),
    DIAMOND_LEGGINGS(1, 495),
    DIAMOND_BOOTS(1, 429),
    NETHERITE_HELMET(1, 407),
    NETHERITE_CHESTPLATE(1, 592),
    NETHERITE_LEGGINGS(1, 555),
    NETHERITE_BOOTS(1, 481);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final boolean block;
    private final boolean item;
    private final boolean air;
    private final int maxStack;
    private final short maxDurability;
    private final NamespacedKey key;

    /** A block that is also an item, in stacks of 64. */
    Material() {
        this(true, true, false, 64, 0);
    }

    /** A block with no item form; air if {@code air}. */
    Material(boolean air) {
        this(true, false, air, 0, 0);
    }

    /** An item that is no block. */
    Material(int maxStack) {
        this(false, true, false, maxStack, 0);
    }

    /** An item that wears out after {@code maxDurability} uses. */
    Material(int maxStack, int maxDurability) {
        this(false, true, false, maxStack, maxDurability);
    }

    Material(boolean block, boolean item, boolean air, int maxStack, int maxDurability) {
        this.block = block;
        this.item = item;
        this.air = air;
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public @NotNull NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return air;
    }

    /**
     * Always false here, since no constant in this enum starts with LEGACY_, while Bukkit's
     * Material includes many legacy constants for which it is true.
     */
    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /**
     * The material with that name or key, ignoring case ("diamond_sword", "minecraft:stone", "Oak Log"), or null.
     */
    public static @Nullable Material matchMaterial(@NotNull String name) {
        String n = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(n);
    }
}
