// Stand-in for Paper 1.21.4's org.bukkit.potion.PotionEffect: an effect with duration and amplifier.
package org.bukkit.potion;

import org.jetbrains.annotations.NotNull;

/** A status effect applied for a time (-1 ticks: infinite). */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * Paper rejects a null type and compares effects by value; this stub does neither, so effects
     * compare by identity.
     */
    public PotionEffect(@NotNull PotionEffectType type, int duration, int amplifier, boolean ambient,
                        boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public @NotNull PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }
}
