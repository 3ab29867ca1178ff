package dev.leo.omnievents.menu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * El marcador del inventario de un menú. Es lo que los listeners usan para reconocerlo. Lleva la
 * instancia viva: el menú, el jugador y las variables del open.
 */
public final class MenuHolder implements InventoryHolder {

    /** El menú abierto. */
    final Menu menu;

    /** A quién. */
    final UUID player;

    /** Las variables que trajo el open. */
    final Map<String, Object> args;

    /** El inventario creado. Guardado para que {@link #getInventory()} no cree uno nuevo. */
    Inventory inventario;

    /** Slot por slot, lo que está dibujado: lo lee el listener del clic. */
    Map<Integer, Menu.Item> shown = Map.of();

    /** No correr el cierre del menú (la recarga se los lleva a todos). */
    boolean silent;

    MenuHolder(Menu menu, UUID player, Map<String, Object> args) {
        this.menu = menu;
        this.player = player;
        this.args = args;
    }

    /** El menú abierto. */
    public Menu menu() {
        return menu;
    }

    @Override
    public Inventory getInventory() {
        return inventario;
    }
}
