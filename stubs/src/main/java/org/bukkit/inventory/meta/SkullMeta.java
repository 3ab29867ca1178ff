// Stand-in for Paper 1.21.4's org.bukkit.inventory.meta.SkullMeta: the profile a player head shows.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

/** A player head's meta. */
public interface SkullMeta extends ItemMeta {

    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
