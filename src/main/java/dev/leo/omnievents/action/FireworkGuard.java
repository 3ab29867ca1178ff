package dev.leo.omnievents.action;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Marca fuegos artificiales para que no hagan daño; el flag no impide la
 *  detonación ni la animación, solo cancela el daño. */
public final class FireworkGuard implements Listener {

    private final Plugin plugin;
    private final NamespacedKey key;
    private boolean registered;

    public FireworkGuard(Plugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "no_damage");
    }

    /** Marca el fuego artificial y registra el listener la primera vez. */
    public void mark(Entity firework) {
        firework.getPersistentDataContainer()
                .set(key, PersistentDataType.BYTE, (byte) 1);
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
    }

    public boolean registered() {
        return registered;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof org.bukkit.entity.Firework f
                && f.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
            e.setCancelled(true);
        }
    }
}
