// Stand-in for Paper 1.21.4's org.bukkit.potion.PotionEffectType: the status effects, by key.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A status effect type. */
public abstract class PotionEffectType implements Keyed {

    public static final PotionEffectType SPEED = type("speed");
    public static final PotionEffectType SLOWNESS = type("slowness");
    public static final PotionEffectType HASTE = type("haste");
    public static final PotionEffectType MINING_FATIGUE = type("mining_fatigue");
    public static final PotionEffectType STRENGTH = type("strength");
    public static final PotionEffectType INSTANT_HEALTH = type("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = type("instant_damage");
    public static final PotionEffectType JUMP_BOOST = type("jump_boost");
    public static final PotionEffectType NAUSEA = type("nausea");
    public static final PotionEffectType REGENERATION = type("regeneration");
    public static final PotionEffectType RESISTANCE = type("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = type("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = type("water_breathing");
    public static final PotionEffectType INVISIBILITY = type("invisibility");
    public static final PotionEffectType BLINDNESS = type("blindness");
    public static final PotionEffectType NIGHT_VISION = type("night_vision");
    public static final PotionEffectType HUNGER = type("hunger");
    public static final PotionEffectType WEAKNESS = type("weakness");
    public static final PotionEffectType POISON = type("poison");
    public static final PotionEffectType WITHER = type("wither");
    public static final PotionEffectType HEALTH_BOOST = type("health_boost");
    public static final PotionEffectType ABSORPTION = type("absorption");
    public static final PotionEffectType SATURATION = type("saturation");
    public static final PotionEffectType GLOWING = type("glowing");
    public static final PotionEffectType LEVITATION = type("levitation");
    public static final PotionEffectType LUCK = type("luck");
    public static final PotionEffectType UNLUCK = type("unluck");
    public static final PotionEffectType SLOW_FALLING = type("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = type("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = type("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = type("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = type("hero_of_the_village");
    public static final PotionEffectType DARKNESS = type("darkness");

    /** Names from before the effects took their registry keys. */
    private static final Map<String, String> OLD_NAMES = Map.of(
            "slow", "slowness", "fast_digging", "haste", "slow_digging", "mining_fatigue",
            "increase_damage", "strength", "heal", "instant_health", "harm", "instant_damage",
            "jump", "jump_boost", "confusion", "nausea", "damage_resistance", "resistance");

    /**
     * Each constant here is a fresh object holding only its key; Paper instead looks each constant
     * up in Registry.EFFECT.
     */
    private static PotionEffectType type(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new PotionEffectType() {
            @Override
            public @NotNull NamespacedKey getKey() {
                return k;
            }
        };
    }

    /** The type with that key or old name (SPEED, SLOW...), or null. */
    @Deprecated
    public static @Nullable PotionEffectType getByName(@NotNull String name) {
        String n = name.toLowerCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(OLD_NAMES.getOrDefault(n, n));
        return key == null ? null : Registry.EFFECT.get(key);
    }
}
