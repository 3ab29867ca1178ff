// Stand-in for Paper 1.21.4's org.bukkit.permissions.ServerOperator.
package org.bukkit.permissions;

/** An object that may become a server operator. */
public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
