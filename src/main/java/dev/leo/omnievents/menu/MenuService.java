package dev.leo.omnievents.menu;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.hook.Forms;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.rule.RuleLoader;
import dev.leo.omnievents.text.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Dibuja los menus y atiende sus clics. Al abrir corre la {@code open} del menu; si la regla
 * corta, el menu no se muestra.
 *
 * <p>A los jugadores bedrock, si el menu lo pide, se les manda un form simple ({@link #sendForm}):
 * un boton por item clickeable del layout.
 */
public final class MenuService implements Listener {

    private final OmniEvents plugin;

    /** Los menus activos. */
    private volatile Map<String, Menu> menus = Map.of();

    /** si tiene los listeners puestos (solo mientras hay menus). */
    private boolean registered;

    /** Mientras corre la regla de un clic: open/close se posponen al siguiente tick. */
    private boolean inClick;

    /** Un form bedrock en vuelo: que menu, con que variables, su id, y los items de cada boton. */
    record SesionForm(Menu menu, Map<String, Object> args, long id, List<Menu.Item> botones) {}

    private final Map<UUID, SesionForm> formularios = new HashMap<>();

    /** id del ultimo form mandado. */
    private long forms;

    /** Players a quienes una accion abrio o cerro un menu: lo mira la respuesta de un form. */
    private final Set<UUID> touched = new HashSet<>();

    public MenuService(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /** Carga los menus. Los menus abiertos se cierran sin correr su cierre, y los forms en vuelo se olvidan. */
    public void set(Map<String, Menu> loaded) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuHolder h) {
                // silent has to be set before closeInventory, because onClose checks it and skips
                // the close rule for menus shut by a reload.
                h.silent = true;
                p.closeInventory();
            }
        }
        // Pending form replies now find no session and are ignored, and their close rule never
        // runs.
        formularios.clear();
        // The copy keeps later changes to the caller's map from reaching the live menus, and it
        // rejects null keys or values.
        this.menus = Map.copyOf(loaded);
        if (!menus.isEmpty() && !registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        } else if (menus.isEmpty() && registered) {
            HandlerList.unregisterAll(this);
            registered = false;
        }
    }

    /** Quita los listeners. */
    public void unregister() {
        if (registered) {
            HandlerList.unregisterAll(this);
        }
        registered = false;
    }

    /** Todos los menus cargados. */
    public Collection<Menu> all() {
        return menus.values();
    }

    /** El menu por nombre, resuelto en su pack: {@link RuleLoader#resolveMenu}. */
    public Menu get(String name, String currentPack) {
        return RuleLoader.resolveMenu(name, currentPack, menus);
    }

    /** Los listeners puestos: solo si hay menus. */
    public int listenerCount() {
        // Five handlers: onClickMonitor, onClick, onDrag, onClose and onQuit.
        return registered ? 5 : 0;
    }

    /** Los players con un menu abierto, o con un form en vuelo. */
    public int openCount() {
        int n = formularios.size();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuHolder) {
                n++;
            }
        }
        return n;
    }

    /**
     * Le abre un menu al jugador. Corre la {@code open:} del menu antes de mostrarle nada. Si esa
     * regla corta, el inventario ni se crea.
     */
    public void open(Player p, Menu menu, Map<String, Object> args) {
        // Calls made while a click rule runs, or from another thread, are replayed on the main
        // thread next tick. The inventory switch then happens outside the click event.
        if (inClick || !Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> open(p, menu, args));
            return;
        }
        // The player may have left while the call was deferred.
        if (!p.isOnline()) {
            return;
        }
        touched.add(p.getUniqueId());
        // The open rule runs before the bedrock check, so a cut stops both the form and the
        // inventory.
        if (!plugin.rules().run(menu.open(), context(menu.open(), p, menu, args, Map.of()), 0, null)) {
            return;
        }
        Forms f = plugin.forms();
        // A los bedrock, si el menu lo pide, se les manda el form en vez del inventario.
        if (menu.bedrock() && f.isBedrock(p)) {
            sendForm(p, menu, args);
            return;
        }
        MenuHolder h = new MenuHolder(menu, p.getUniqueId(), args);
        ExecContext ctx = context(menu.open(), p, menu, args, Map.of());
        Inventory inv;
        try {
            inv = Bukkit.createInventory(h, menu.size(), menu.title().component(ctx));
        } catch (RuntimeException e) {
            // Un titulo roto no deja al player sin su menu: se abre sin titulo y avisa.
            plugin.getLogger().warning("Error en el título del menú '" + menu.name() + "': " + e.getMessage());
            inv = Bukkit.createInventory(h, menu.size());
        }
        // draw writes into h.inventario, so it must be set first.
        h.inventario = inv;
        draw(h, p);
        p.openInventory(inv);
    }

    /** Cierra el menu o el form del player; en ambos casos corre la {@code close:} del menu. */
    public void close(Player p) {
        if (inClick || !Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> close(p));
            return;
        }
        touched.add(p.getUniqueId());
        // Closing here fires onClose, which runs the close rule for the inventory path. The form
        // path below runs it by hand.
        if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuHolder) {
            p.closeInventory();
        }
        // y si tiene un form abierto, tambien: se olvida (su respuesta se ignora) y corre el cierre.
        SesionForm s = formularios.remove(p.getUniqueId());
        if (s != null) {
            runClose(p, s.menu(), s.args());
        }
    }

    /** El contexto de una corrida de menu: player/world/location, el nombre del menu y las variables extra. */
    private ExecContext context(Rule rule, Player p, Menu menu, Map<String, Object> args, Map<String, Object> extra) {
        Map<String, Object> b = new HashMap<>();
        b.put("player", p);
        b.put("world", p.getWorld());
        b.put("location", p.getLocation());
        b.put("menu", menu.name());
        b.putAll(extra);
        ExecContext ctx = new ExecContext(plugin, rule, b);
        // Las variables del open van como locales.
        ctx.locals().putAll(args);
        return ctx;
    }

    /** Dibuja el inventario segun el layout actual y guarda lo visible en el holder. */
    private void draw(MenuHolder h, Player p) {
        Menu menu = h.menu;
        ExecContext ctx = context(menu.open(), p, menu, h.args, Map.of());
        Map<Integer, Menu.Item> layout = menu.layout(ctx, (it, e) -> warn(menu, it, "view", e));
        ItemStack[] contiene = new ItemStack[menu.size()];
        Map<Integer, Menu.Item> shown = new LinkedHashMap<>();
        /*
         * Un ItemStack por item del menu, aunque ocupe varios slots; cada slot lleva su propio clon.
         */
        Map<Menu.Item, ItemStack> built = new HashMap<>();
        for (var e : layout.entrySet()) {
            Menu.Item it = e.getValue();
            // A null return from computeIfAbsent stores no mapping, so an item that fails to build
            // is tried again, and warned again, for each of its slots.
            ItemStack stack = built.computeIfAbsent(it, x -> {
                try {
                    return x.spec().build(ctx);
                } catch (RuntimeException ex) {
                    warn(menu, x, "item", ex);
                    return null;
                }
            });
            if (stack == null) {
                continue;
            }
            // Each slot gets its own clone, so slots of one item never share a stack.
            contiene[e.getKey()] = stack.clone();
            // Only items that built are clickable. A slot whose item failed finds nothing in
            // shown.
            shown.put(e.getKey(), it);
        }
        if (menu.fill() != null) {
            ItemStack relleno = null;
            for (int i = 0; i < contiene.length; i++) {
                if (contiene[i] == null) {
                    // The fill is built once, and only if some slot is still empty.
                    if (relleno == null) {
                        relleno = menu.fill().build(ctx);
                    }
                    contiene[i] = relleno.clone();
                }
            }
        }
        h.shown = shown;
        h.inventario.setContents(contiene);
    }

    /** Los errores del menu (view, item, boton) van al log. */
    private void warn(Menu menu, Menu.Item it, String part, RuntimeException e) {
        plugin.getLogger()
                .warning(
                        "Error en el menú '" + menu.name() + "', ítem " + it.key() + " (" + part + "): "
                                + e.getMessage());
    }

    /** Corre la {@code close:} del menu. */
    private void runClose(Player p, Menu menu, Map<String, Object> args) {
        plugin
                .rules()
                .run(menu.close(), context(menu.close(), p, menu, args, Map.of()), 0, null);
    }

    /** Un clic con un menu arriba queda cancelado, lo haya descancelado quien sea antes. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClickMonitor(InventoryClickEvent e) {
        // Runs last, so a handler that uncancelled the click in between cannot let items move.
        if (e.getView().getTopInventory().getHolder(false) instanceof MenuHolder) {
            e.setCancelled(true);
        }
    }

    /**
     * Un clic sobre un menu: cancelado siempre. Solo los clics en el inventario del menu corren la
     * regla del item; al tick siguiente el menu se cierra o se redibuja segun el item.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder(false) instanceof MenuHolder h)) {
            return;
        }
        e.setCancelled(true);
        // Clicks in the player's own inventory stay cancelled but run no rule.
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }
        String click = Menu.clickType(e.getClick().name());
        Menu.Item it = h.shown.get(e.getRawSlot());
        if (click == null || it == null) {
            return;
        }
        Rule rule = it.clickFor(click);
        if (rule == null) {
            return;
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("slot", (double) e.getRawSlot());
        extra.put("click", click);
        extra.put("item", e.getCurrentItem());
        // Mientras corre la regla, open/close se posponen al siguiente tick.
        inClick = true;
        boolean ran;
        try {
            ran = plugin.rules().run(rule, context(rule, p, h.menu, h.args, extra), 0, null);
        } finally {
            inClick = false;
        }
        // A rule that was cut never closes the menu; it only redraws.
        boolean close = ran && it.closes(click);
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Nothing is done if the player left or now has another view open, for example a menu
            // the rule opened.
            if (!p.isOnline()
                    || p.getOpenInventory().getTopInventory().getHolder(false) != h) {
                return;
            }
            if (close) {
                p.closeInventory();
            } else {
                draw(h, p); // refleja lo que cambiaron las acciones
            }
        });
    }

    /** Arrastrar en un menu: cancelado. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder(false) instanceof MenuHolder) {
            e.setCancelled(true);
        }
    }

    /** Al cerrarse el menu corre su {@code close:}, salvo que lo haya cerrado una recarga. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder(false) instanceof MenuHolder h) || h.silent) {
            return;
        }
        if (e.getPlayer() instanceof Player p) {
            runClose(p, h.menu, h.args);
        }
    }

    /** Al irse el jugador: su form abierto se olvida. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // A quitting player's form is dropped without running its close rule.
        formularios.remove(e.getPlayer().getUniqueId());
        touched.remove(e.getPlayer().getUniqueId());
    }

    /**
     * El form del menu para un bedrock: un boton por ítem con regla, en el orden del layout. El
     * texto del boton es su {@code bedrock:} sin color, o su {@code name:} si no. Su
     * {@code content:} es el cuerpo. El indice del boton es el indice en la lista de la sesion.
     */
    private void sendForm(Player p, Menu menu, Map<String, Object> args) {
        ExecContext ctx = context(menu.open(), p, menu, args, Map.of());
        List<Menu.Item> botones = Menu.buttons(menu.layout(ctx, (it, e) -> warn(menu, it, "view", e)));
        List<Forms.Button> out = new ArrayList<>();
        for (Menu.Item it : botones) {
            String texto;
            try {
                texto = Menu.buttonText(it, ctx);
            } catch (RuntimeException e) {
                warn(menu, it, "bedrock.button", e);
                texto = it.key(); // la llave delata al culpable, no un boton mudo
            }
            out.add(new Forms.Button(texto, it.image()));
        }
        String titulo = plain(menu, ctx, menu.title());
        // With no bedrock content the body is empty.
        String content = menu.bedrockContent() == null ? "" : plain(menu, ctx, menu.bedrockContent());
        // Ids start at 1 and rise with every form sent. A callback carries the id it was sent
        // with, so replies from a replaced or forgotten form no longer match.
        long id = ++forms;
        UUID uuid = p.getUniqueId();
        // The session is stored before sending so the callbacks always find it. A failed send
        // removes it again below.
        formularios.put(uuid, new SesionForm(menu, args, id, List.copyOf(botones)));
        boolean ok = plugin
                .forms()
                .send(
                        p,
                        titulo,
                        content,
                        out,
                        i -> Bukkit.getScheduler().runTask(plugin, () -> onButton(uuid, id, i)),
                        () -> Bukkit.getScheduler().runTask(plugin, () -> onFormClosed(uuid, id)));
        if (!ok) {
            // No se pudo mandar: la sesion se olvida y se avisa.
            formularios.remove(uuid);
            plugin.getLogger()
                    .warning("No se pudo mandar el formulario del menú '" + menu.name() + "' a " + p.getName()
                            + " (Floodgate)");
        }
    }

    /** El texto de un componente a String plano, para los campos del form. */
    private String plain(Menu menu, ExecContext ctx, Template t) {
        try {
            return PlainTextComponentSerializer.plainText().serialize(t.component(ctx));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Error en el menú '" + menu.name() + "': " + e.getMessage());
            // The menu name stands in for a title or body that fails to render.
            return menu.name();
        }
    }

    /** Un boton del form: corre la regla del ítem clickeado (con {@code click: "bedrock"}). Si el id no es el del form vivo, se ignora. */
    void onButton(UUID uuid, long id, int index) {
        SesionForm s = formularios.get(uuid);
        Player p = Bukkit.getPlayer(uuid);
        if (!validResponse(s, id, index) || p == null) {
            return;
        }
        Menu.Item it = s.botones().get(index);
        Rule rule = it.clickFor("bedrock");
        Map<String, Object> extra = new HashMap<>();
        // The button reports the first slot of its item. Every listed button is assumed to have at
        // least one slot.
        extra.put("slot", (double) it.slots().get(0));
        extra.put("click", "bedrock");
        ExecContext ctx = context(rule, p, s.menu(), s.args(), extra);
        try {
            // A build failure leaves "item" unset; the rule still runs.
            extra.put("item", it.spec().build(ctx));
        } catch (RuntimeException ignorado) {
        }
        // touched is cleared before the rule runs so that the check below sees only open or close
        // calls made by this rule. inClick is not set here, so those calls run at once and mark
        // the player.
        touched.remove(uuid);
        // This is a fresh context, so the rule sees the "item" just added to extra.
        boolean ran = plugin.rules().run(rule, context(rule, p, s.menu(), s.args(), extra), 0, null);
        // la sesion sigue viva mientras corre la regla, para que su close la cierre con su regla de cierre
        formularios.remove(uuid, s);
        if (touched.remove(uuid) || !p.isOnline()) {
            return; // la regla abrio o cerro un menu: ella decidio lo siguiente
        }
        // Si no, el form se cierra o se vuelve a mandar.
        if (ran && it.closes("bedrock")) {
            runClose(p, s.menu(), s.args());
        } else {
            // A resend gets a new id, so replies to the earlier form are ignored.
            sendForm(p, s.menu(), s.args());
        }
    }

    /** Solo se sirve la respuesta del form VIVO del player — no la de uno que ya se cerro o relanzo. */
    static boolean validResponse(SesionForm s, long id, int index) {
        // The id must match the live session, and the index must fall inside its button list. A
        // stale or out-of-range reply is dropped without touching the session.
        return s != null && s.id() == id && index >= 0 && index < s.botones().size();
    }

    /** El player cerro el form: corre la {@code close:} del menu. */
    void onFormClosed(UUID uuid, long id) {
        SesionForm s = formularios.get(uuid);
        if (s == null || s.id() != id) {
            return; // cerrado por una accion, o un form viejo
        }
        formularios.remove(uuid);
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            runClose(p, s.menu(), s.args());
        }
    }
}
