// Stand-in plug-in "Vault": registers an in-memory economy provider in the services manager.
package standin.plugins;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Vault with one economy: a balance per player, starting at 0. Give money with {@code economy().depositPlayer}. */
public class VaultPlugin extends JavaPlugin {

    private final Bank bank = new Bank();

    @Override
    public void onEnable() {
        // The real Vault plug-in registers no economy of its own and leaves that to another
        // plug-in; in this stub, Vault itself provides the only Economy.
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    private final class Bank implements Economy {

        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public boolean isEnabled() {
            return VaultPlugin.this.isEnabled();
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%,.2f", amount);
        }

        @Override
        public synchronized double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE,
                        "No se puede retirar una cantidad negativa");
            }
            if (balance < amount) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Fondos insuficientes");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE,
                        "No se puede depositar una cantidad negativa");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
