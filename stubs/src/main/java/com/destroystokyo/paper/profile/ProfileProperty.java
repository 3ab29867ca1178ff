// Stand-in for Paper 1.21.4's com.destroystokyo.paper.profile.ProfileProperty: one property of a profile.
package com.destroystokyo.paper.profile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A named profile property, such as "textures". */
public final class ProfileProperty {

    /**
     * Unlike Paper's class, this stub has no signature, getSignature or isSigned.
     */
    private final String name;
    private final String value;

    public ProfileProperty(@NotNull String name, @NotNull String value) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
