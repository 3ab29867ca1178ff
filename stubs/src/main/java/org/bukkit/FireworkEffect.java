// Stand-in for Paper 1.21.4's org.bukkit.FireworkEffect: an immutable firework burst, made with its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A firework burst: shape, colours, fade colours, flicker and trail. */
public final class FireworkEffect {

    /** The shape of the burst. */
    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST,
        CREEPER
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    /**
     * Has no getters, equals or hashCode, while Bukkit's FireworkEffect exposes its colours,
     * fades, type, flicker and trail and compares effects by those fields.
     */
    FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    /** Collects the parts of an effect; {@link #build()} needs at least one colour. */
    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public @NotNull Builder with(@NotNull Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public @NotNull Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public @NotNull Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public @NotNull Builder withColor(@NotNull Iterable<?> colors) {
            return add(this.colors, colors);
        }

        public @NotNull Builder withFade(@NotNull Iterable<?> colors) {
            return add(fadeColors, colors);
        }

        private Builder add(List<Color> to, Iterable<?> from) {
            for (Object o : from) {
                if (!(o instanceof Color c)) throw new IllegalArgumentException(o + " is not a Color in " + from);
                to.add(c);
            }
            return this;
        }

        public @NotNull FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Must have at least one color");
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}
