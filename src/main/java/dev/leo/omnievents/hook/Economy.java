package dev.leo.omnievents.hook;

import dev.leo.omnievents.expr.Values;

import org.bukkit.OfflinePlayer;

/** Player money provided by an economy plugin. */
public interface Economy {

    boolean available();

    String provider();

    double balance(OfflinePlayer player);

    boolean withdraw(OfflinePlayer player, double amount);

    boolean deposit(OfflinePlayer player, double amount);

    String format(double amount);

    /** No provider: balances are zero, withdrawals and deposits fail. */
    Economy NONE = new Economy() {
        public boolean available() { return false; }
        public String provider() { return null; }
        public double balance(OfflinePlayer p) { return 0; }
        public boolean withdraw(OfflinePlayer p, double a) { return false; }
        public boolean deposit(OfflinePlayer p, double a) { return false; }
        public String format(double a) { return Values.formatNumber(a); }
    };

    /** Message for when no economy is available. */
    String MISSING = "no hay economía: instala Vault y un plugin de economía (EssentialsX, CMI…)";
}
