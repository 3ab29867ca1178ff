// Stand-in for Paper 1.21.4's org.bukkit.NamespacedKey: a namespace:key pair, validated and compared by value.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A key made of a namespace and a value, both lower case. */
public final class NamespacedKey implements Key {

    /** The namespace of Minecraft's own keys. */
    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(@NotNull String namespace, @NotNull String key) {
        if (!NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (!KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace (its name in lower case). */
    public NamespacedKey(@NotNull Plugin plugin, @NotNull String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static @NotNull NamespacedKey minecraft(@NotNull String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses {@code namespace:key} or {@code key} (minecraft); null if it is not a valid key. */
    public static @Nullable NamespacedKey fromString(@NotNull String string) {
        if (string.isEmpty()) return null;
        int i = string.indexOf(':');
        String ns = i < 0 ? MINECRAFT : i == 0 ? MINECRAFT : string.substring(0, i);
        String k = i < 0 ? string : string.substring(i + 1);
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public @NotNull String getNamespace() {
        return namespace;
    }

    public @NotNull String getKey() {
        return key;
    }

    @Override
    public @NotNull String namespace() {
        return namespace;
    }

    @Override
    public @NotNull String value() {
        return key;
    }

    @Override
    public @NotNull String asString() {
        return namespace + ':' + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
