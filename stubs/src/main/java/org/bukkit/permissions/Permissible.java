// Stand-in for Paper 1.21.4's org.bukkit.permissions.Permissible: the members the plug-in calls.
package org.bukkit.permissions;

import org.jetbrains.annotations.NotNull;

/** An object that may be assigned permissions. */
public interface Permissible extends ServerOperator {
    boolean isPermissionSet(@NotNull String name);

    boolean hasPermission(@NotNull String name);
}
