/*
 * Runs the purse operations against the real player of the execution context. Money goes through
 * the economy hook, levels and experience through the player, and items through the player's
 * inventory. Variables are passed straight to the context. takeItems and giveBack form a pair: the
 * list the first returns is what the second restores.
 */
package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.hook.Economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** La bolsa REAL, sobre el jugador del contexto. */
public final class PlayerPurse implements Purse {

    private final ExecContext ctx;
    private final Economy eco;

    public PlayerPurse(ExecContext ctx, Economy eco) {
        this.ctx = ctx;
        this.eco = eco;
    }

    private Player p() {
        return ctx.requirePlayer();
    }

    @Override
    public Double money() {
        // Null, not 0, signals that no economy is available.
        return eco.available() ? eco.balance(p()) : null;
    }

    @Override
    public boolean takeMoney(double n) {
        // Without an economy the withdrawal is not attempted and false is returned.
        return eco.available() && eco.withdraw(p(), n);
    }

    @Override
    public boolean giveMoney(double n) {
        return eco.available() && eco.deposit(p(), n);
    }

    @Override
    public String formatMoney(double n) {
        return eco.format(n);
    }

    @Override
    public int levels() {
        return p().getLevel();
    }

    @Override
    public void setLevels(int levels) {
        // Negatives clamp to 0, e.g. setLevels(-3) sets level 0.
        p().setLevel(Math.max(0, levels));
    }

    @Override
    public int exp() {
        return p().calculateTotalExperiencePoints();
    }

    @Override
    public void setExp(int total) {
        p().setExperienceLevelAndProgress(Math.max(0, total));
    }

    @Override
    public int count(String material) {
        Material m = Material.matchMaterial(material);
        return m == null ? 0 : count(p().getInventory(), m);
    }

    /** Cuenta solo almacén + mochila: las 4 casillas de armadura no entregan. */
    public static int count(PlayerInventory inv, Material m) {
        int n = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            // Indexes 36 to 39 are skipped, while index 40 and higher are still counted.
            if (i >= 36 && i < 40) continue;
            ItemStack it = inv.getItem(i);
            if (it != null && it.getType() == m) n += it.getAmount();
        }
        return n;
    }

    @Override
    public Object takeItems(String material, int n) {
        Material m = Material.matchMaterial(material);
        // The precheck guarantees that the loop below finds all n items, so nothing is removed
        // partially. An unknown material returns null.
        if (m == null || count(material) < n) return null; // pre-chequeo: todo o nada
        PlayerInventory inv = p().getInventory();
        List<ItemStack> taken = new ArrayList<>();
        int left = n;
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            if (i >= 36 && i < 40) continue;
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType() != m) continue;
            // With 64 in the slot and 10 still needed, a copy of 10 is recorded and the slot keeps
            // 54.
            int take = Math.min(left, it.getAmount());
            ItemStack copy = it.clone();
            copy.setAmount(take);
            taken.add(copy);
            left -= take;
            if (take == it.getAmount()) {
                inv.setItem(i, null);
            } else {
                it.setAmount(it.getAmount() - take);
                inv.setItem(i, it);
            }
        }
        // Holds copies with the removed amounts, the input that giveBack expects.
        return taken;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void giveBack(Object taken) {
        Player pl = p();
        for (ItemStack it : (List<ItemStack>) taken) {
            Map<Integer, ItemStack> rest = pl.getInventory().addItem(it);
            // Whatever addItem could not fit is dropped at the player's location.
            for (ItemStack r : rest.values()) pl.getWorld().dropItemNaturally(pl.getLocation(), r); // overflow al piso
        }
    }

    @Override
    public Object var(Scope scope, String name) {
        return ctx.getVar(scope, name);
    }

    @Override
    public void setVar(Scope scope, String name, Object value) {
        ctx.setVar(scope, name, value);
    }

    @Override
    public String who() {
        // Unlike p(), this tolerates a missing player and returns a placeholder label.
        Player p = ctx.playerOrNull();
        return p == null ? "(sin jugador)" : p.getName();
    }
}
