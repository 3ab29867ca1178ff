// Stand-in for Paper 1.21.4's com.destroystokyo.paper.profile.PlayerProfile: a name, a UUID and properties.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player's game profile, such as the one a player head shows. */
public interface PlayerProfile {

    @Nullable String getName();

    @Nullable UUID getId();

    @NotNull Set<ProfileProperty> getProperties();

    /** Sets the property, replacing any with the same name. */
    void setProperty(@NotNull ProfileProperty property);
}
