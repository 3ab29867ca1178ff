// Stand-in for Paper 1.21.4's org.bukkit.Color: an immutable RGB colour.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/** An RGB colour, each component 0 to 255. */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color SILVER = fromRGB(0xC0C0C0);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color OLIVE = fromRGB(0x808000);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color TEAL = fromRGB(0x008080);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color NAVY = fromRGB(0x000080);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    /**
     * Keeps no alpha, while Bukkit's fromRGB sets alpha to 255. With no equals or hashCode here,
     * colours compare by identity, unlike Bukkit's, which compares by value.
     */
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static @NotNull Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0)
            throw new IllegalArgumentException("Color components must be 0-255: " + red + "," + green + "," + blue);
        return new Color(red << 16 | green << 8 | blue);
    }

    public static @NotNull Color fromRGB(int rgb) {
        if (rgb >>> 24 != 0) throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        return new Color(rgb);
    }
}
