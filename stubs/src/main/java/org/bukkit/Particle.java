// Stand-in for Paper 1.21.4's org.bukkit.Particle: common particles and the type of data each one takes.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** A particle type; {@link #getDataType()} is Void for those that take no data. */
public enum Particle {
    POOF,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    BUBBLE,
    SPLASH,
    CRIT,
    ENCHANTED_HIT,
    SMOKE,
    LARGE_SMOKE,
    EFFECT,
    WITCH,
    ANGRY_VILLAGER,
    HAPPY_VILLAGER,
    NOTE,
    PORTAL,
    ENCHANT,
    FLAME,
    LAVA,
    CLOUD,
    DUST(DustOptions.class),
    HEART,
    ITEM(ItemStack.class),
    BLOCK(BlockData.class),
    RAIN,
    DRAGON_BREATH,
    END_ROD,
    TOTEM_OF_UNDYING,
    SOUL_FIRE_FLAME,
    SNOWFLAKE,
    GLOW,
    ELECTRIC_SPARK;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public @NotNull Class<?> getDataType() {
        return dataType;
    }

    /** The colour and size of a {@link #DUST} particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(@NotNull Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
