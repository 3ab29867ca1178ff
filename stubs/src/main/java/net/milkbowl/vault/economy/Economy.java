// Stand-in for Vault 1.7's net.milkbowl.vault.economy.Economy: the members OmniEvents calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider registered in the services manager. */
public interface Economy {

    boolean isEnabled();

    String format(double amount);

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
