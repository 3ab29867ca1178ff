/*
 * Implements the plugin's Economy interface on top of Vault's economy service. Every method looks
 * up the current service registration again instead of caching it, so a provider registered or
 * replaced after startup is used. With no provider registered, checks report false, balance reads
 * 0, and formatting falls back to NONE.
 */
package dev.leo.omnievents.hook;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Bridge to whatever Vault provider is registered (Essentials, CMI...). */
public final class VaultEconomy implements Economy {

    /**
     * Returns null when no plugin has registered a Vault economy.
     */
    private static RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> registration() {
        return Bukkit.getServicesManager().getRegistration(
                net.milkbowl.vault.economy.Economy.class);
    }

    private static net.milkbowl.vault.economy.Economy eco() {
        RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> r = registration();
        return r == null ? null : r.getProvider();
    }

    @Override
    public boolean available() {
        net.milkbowl.vault.economy.Economy e = eco();
        // A registered provider that reports itself disabled also counts as unavailable.
        return e != null && e.isEnabled();
    }

    @Override
    public String provider() {
        RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> r = registration();
        // Reports the name of the plugin that registered the provider, or null when there is none.
        return r == null ? null : r.getPlugin().getName();
    }

    @Override
    public double balance(OfflinePlayer p) {
        net.milkbowl.vault.economy.Economy e = eco();
        return e == null ? 0 : e.getBalance(p);
    }

    @Override
    public boolean withdraw(OfflinePlayer p, double n) {
        net.milkbowl.vault.economy.Economy e = eco();
        // False both when there is no provider and when Vault's response reports an unsuccessful
        // transaction.
        return e != null && e.withdrawPlayer(p, n).transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer p, double n) {
        net.milkbowl.vault.economy.Economy e = eco();
        return e != null && e.depositPlayer(p, n).transactionSuccess();
    }

    @Override
    public String format(double n) {
        net.milkbowl.vault.economy.Economy e = eco();
        return e == null ? NONE.format(n) : e.format(n);
    }
}
