/*
 * Builds the catalog of named triggers that rules can listen for, keyed by lowercase name in a
 * LinkedHashMap so every listing keeps registration order. The constructor runs one private method
 * per category. Each of those calls register with a TriggerType from one of two factories.
 * TriggerType.event pairs a Bukkit event class with a function that picks the acting player, a
 * lambda that copies event data into a variable map, an optional filter and a boolean flag.
 * TriggerType.special covers kinds that no single event drives. Static helpers turn raw command
 * lines, click actions, hands and attackers into the values those lambdas store.
 */
package dev.leo.omnievents.trigger;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.leo.omnievents.action.TabCompletions;
import dev.leo.omnievents.hook.Npcs;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityAirChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * The built-in trigger catalog. Each entry maps a Bukkit event (or a special kind) to the
 * variables it exposes, grouped by category.
 */
public final class Triggers {

    /**
     * Keyed by trigger name, and insertion order is registration order, which names() and all()
     * expose. Replacing an existing key keeps that key's original position, because LinkedHashMap
     * insertion order ignores re-insertion.
     */
    private final Map<String, TriggerType> types = new LinkedHashMap<>();

    /**
     * The category order here fixes the listing order. Integrations are registered before menus
     * even though menus() is declared earlier in the class. No two built-in triggers share a name,
     * so no registration here overwrites another.
     */
    public Triggers() {
        player();
        combat();
        blocks();
        items();
        inventory();
        entities();
        server();
        integrations();
        menus();
    }

    /**
     * Stores the trigger under t.name() exactly as given, with no lowercasing, and a second
     * trigger with the same name replaces the first. Because get lowercases its argument, lookups
     * only reach names that are already lowercase, as every built-in one is.
     */
    public void register(TriggerType t) {
        types.put(t.name(), t);
    }

    /**
     * Case-insensitive by lowercasing with Locale.ROOT, so "Player_Join" finds player_join
     * whatever the server's default locale is. Returns null for an unknown name, and a null name
     * throws from toLowerCase.
     */
    public TriggerType get(String name) {
        return types.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the map's live values view in registration order, not a copy, so a later register
     * shows up in it.
     */
    public Collection<TriggerType> all() {
        return types.values();
    }

    /** Trigger names, in registration order. */
    public List<String> names() {
        // A fresh list on each call, so callers may sort or edit it without touching the catalog.
        return new ArrayList<>(types.keySet());
    }

    /** A component's plain text; empty for null. */
    private static String plain(Component c) {
        // Strips all styling with Adventure's plain-text serializer. Null maps to "" so sign
        // lines, titles, chat and kick reasons are never stored as null.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /**
     * The cmd map: label, name (without namespace), args and full, from a raw command line
     * with or without a leading "/".
     */
    public static Map<String, Object> command(String raw) {
        // Worked example: "/Minecraft:TP Steve  home" gives s "Minecraft:TP Steve  home", then
        // parts [Minecraft:TP, Steve, home] because runs of spaces collapse. From there label is
        // "minecraft:tp", name "tp" and args [Steve, home]. A null raw throws here.
        String s = raw.startsWith("/") ? raw.substring(1) : raw;
        // Trimming first keeps a leading space from producing an empty first token. For an empty
        // or blank line, split returns one empty element, so label and name become "" and args
        // stays empty.
        String[] parts = s.trim().split("\\s+");
        Map<String, Object> cmd = new HashMap<>();
        // The length check guards a zero-length array. Only the label is lowercased; args keep the
        // case the user typed.
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        cmd.put("label", label);
        // Only the part after the first colon is kept, so "minecraft:tp" gives "tp", and a label
        // with no colon is its own name.
        cmd.put("name", label.contains(":") ? label.substring(label.indexOf(':') + 1) : label);
        // Math.min(1, length) keeps the sublist start in range for an empty array. Copying into an
        // ArrayList gives a mutable list detached from the parts array.
        List<Object> args = new ArrayList<>(
                Arrays.asList(parts).subList(Math.min(1, parts.length), parts.length));
        cmd.put("args", args);
        // full keeps the text after the slash untrimmed and in its original case, unlike label.
        cmd.put("full", s);
        return cmd;
    }

    /**
     * A null hand counts as the main hand, so interactions that report no hand still pass the
     * filters that use this. Any other slot, such as OFF_HAND, is rejected.
     */
    private static boolean mainHand(org.bukkit.inventory.EquipmentSlot hand) {
        return hand == null || hand == org.bukkit.inventory.EquipmentSlot.HAND;
    }

    /**
     * Collapses the four click actions into LEFT_CLICK or RIGHT_CLICK, prefixed with SHIFT_ while
     * the player sneaks. For example, sneaking and right-clicking a block gives SHIFT_RIGHT_CLICK.
     * Air and block clicks yield the same string, so rules tell them apart by the block variable.
     * The default branch covers PHYSICAL and returns it without a prefix.
     */
    private static String clickAction(PlayerInteractEvent e) {
        org.bukkit.event.block.Action a = e.getAction();
        String prefix = e.getPlayer().isSneaking()
                && a != org.bukkit.event.block.Action.PHYSICAL ? "SHIFT_" : "";
        return switch (a) {
            case LEFT_CLICK_AIR, LEFT_CLICK_BLOCK -> prefix + "LEFT_CLICK";
            case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> prefix + "RIGHT_CLICK";
            default -> "PHYSICAL";
        };
    }

    /**
     * An InventoryClickEvent only counts as a repair when the player takes a non-empty
     * result slot of an anvil or a grindstone.
     */
    static boolean takesRepairResult(InventoryClickEvent e) {
        // Raw slot 2 is the result slot in the top part of both an anvil view and a grindstone
        // view. Raw numbering puts the top inventory first, so slot 2 of the player's own
        // inventory has a higher raw slot and is excluded. Clicks by non-player entities are
        // excluded as well.
        if (!(e.getWhoClicked() instanceof Player p) || e.getRawSlot() != 2) {
            return false;
        }
        org.bukkit.event.inventory.InventoryType type = e.getView().getTopInventory().getType();
        if (type != org.bukkit.event.inventory.InventoryType.ANVIL
                && type != org.bukkit.event.inventory.InventoryType.GRINDSTONE) {
            return false;
        }
        // An empty result slot means there is nothing to take, for instance when the inputs form
        // no valid combination.
        if (e.getCurrentItem() == null || e.getCurrentItem().getType().isAir()) {
            return false;
        }
        // An anvil repair needs the repair cost in levels (free in creative).
        if (e.getView() instanceof org.bukkit.inventory.view.AnvilView a
                && p.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            // Example: a repair cost of 5 with the player at level 4 gives false, and at level 5
            // or above it gives true. A cost of 0 also gives false. Grindstone views and creative
            // players skip this check and reach true.
            return a.getRepairCost() > 0 && p.getLevel() >= a.getRepairCost();
        }
        return true;
    }

    /**
     * Resolves who is responsible for a hit. It returns the damager if that is a player, or the
     * shooter if the damager is a projectile shot by a player. Otherwise it returns null, for mobs
     * and for projectiles fired by mobs or blocks.
     */
    static Player attacker(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    /**
     * Every event registration here has the same shape. It gives name, group g, event class and a
     * function returning the acting player (null when the event has none). Then come a lambda
     * filling the variable map m and a filter, where null means none. The flag is true only for
     * the triggers documented as asynchronous, and the declared variable names close the call.
     */
    private void player() {
        String g = "jugador";
        // first_join is the negation of hasPlayedBefore, so it is true only on the player's first
        // visit to this server.
        register(TriggerType
                .event("player_join", g, PlayerJoinEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("first_join", !e.getPlayer().hasPlayedBefore()),
                        null, false, "first_join")
                .doc("Un jugador entra al servidor (first_join: si es su primera vez)."));
        register(TriggerType
                .event("player_quit", g, PlayerQuitEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("reason", e.getReason()), null, false, "reason")
                .doc("Un jugador sale del servidor."));
        // Has no player function because no Player object exists yet at pre-login. Only name, uuid
        // (as a string) and the address's textual host are filled. The flag is true because this
        // event does not run on the main thread.
        register(TriggerType
                .event("player_pre_login", g, AsyncPlayerPreLoginEvent.class, null,
                        (e, m) -> {
                            m.put("name", e.getName());
                            m.put("uuid", e.getUniqueId().toString());
                            m.put("ip", e.getAddress().getHostAddress());
                        }, null, true, "name", "uuid", "ip")
                .doc("Antes de entrar, en un hilo as\u00edncrono: a\u00fan no hay jugador, solo name, uuid e "
                        + "ip (deny_join lo rechaza)."));
        register(TriggerType
                .event("player_respawn", g, PlayerRespawnEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            // The respawn location is stored next to the declared reason.
                            m.put("location", e.getRespawnLocation());
                            m.put("reason", e.getRespawnReason());
                        }, null, false, "reason")
                .doc("Un jugador reaparece tras morir."));
        register(TriggerType
                .event("player_death", g, PlayerDeathEvent.class, PlayerDeathEvent::getPlayer,
                        (e, m) -> {
                            // killer is null unless another player killed this player.
                            m.put("killer", e.getPlayer().getKiller());
                            // When the player has no recorded damage cause, cause is stored as
                            // null instead of dereferencing a missing cause.
                            m.put("cause", e.getPlayer().getLastDamageCause() == null
                                    ? null
                                    : e.getPlayer().getLastDamageCause().getCause());
                        }, null, false, "killer", "cause")
                .doc("Un jugador muere (killer: quien lo mat\u00f3, si fue otro jugador)."));
        register(TriggerType
                .event("player_chat", g, AsyncChatEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("message", plain(e.message())), null, true, "message")
                .doc("Un jugador escribe en el chat (as\u00edncrono; message es el texto, sin formato)."));
        register(TriggerType
                .event("player_command", g, PlayerCommandPreprocessEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // args at top level is the same list object as cmd.args, so a change
                            // to one is visible through the other.
                            Map<String, Object> cmd = command(e.getMessage());
                            m.put("cmd", cmd);
                            m.put("args", cmd.get("args"));
                        }, null, false, "cmd", "args")
                .doc("Un jugador escribe un comando, de cualquier plugin (cmd.name, args)."));
        register(TriggerType
                .event("player_move", g, PlayerMoveEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("from", e.getFrom());
                            m.put("to", e.getTo());
                        }, null, false, "from", "to")
                .doc("Un jugador se mueve (move_mode: block, chunk o any)."
                        + " player.location todav\u00eda es el origen (from): el bloque al que llega es"
                        + " to.block y la altura nueva, to.y."));
        register(TriggerType
                .event("player_teleport", g, PlayerTeleportEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("from", e.getFrom());
                            m.put("to", e.getTo());
                            m.put("cause", e.getCause());
                        }, null, false, "from", "to", "cause")
                .doc("Un jugador es teletransportado."));
        register(TriggerType
                .event("player_world_change", g, PlayerChangedWorldEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("from_world", e.getFrom()), null, false, "from_world")
                .doc("Un jugador cambia de mundo (from_world: de d\u00f3nde viene)."));
        // sneaking, and likewise sprinting and flying below, hold the state the player is
        // switching to, not the previous one.
        register(TriggerType
                .event("player_sneak", g, PlayerToggleSneakEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("sneaking", e.isSneaking()), null, false, "sneaking")
                .doc("Un jugador empieza o deja de agacharse (sneaking)."));
        register(TriggerType
                .event("player_sprint", g, PlayerToggleSprintEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("sprinting", e.isSprinting()), null, false, "sprinting")
                .doc("Un jugador empieza o deja de correr (sprinting)."));
        register(TriggerType
                .event("player_jump", g, PlayerJumpEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("from", e.getFrom());
                            m.put("to", e.getTo());
                        }, null, false, "from", "to")
                .doc("Un jugador salta."));
        register(TriggerType
                .event("player_level_change", g, PlayerLevelChangeEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("old_level", e.getOldLevel());
                            m.put("new_level", e.getNewLevel());
                        }, null, false, "old_level", "new_level")
                .doc("Cambia el nivel de experiencia de un jugador."));
        register(TriggerType
                .event("player_gamemode_change", g, PlayerGameModeChangeEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("new_mode", e.getNewGameMode()), null, false, "new_mode")
                .doc("Un jugador cambia de modo de juego (new_mode)."));
        register(TriggerType
                .event("player_toggle_flight", g, PlayerToggleFlightEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("flying", e.isFlying()), null, false, "flying")
                .doc("Un jugador empieza o deja de volar (flying)."));
        // result tells whether entering the bed succeeds, for example NOT_POSSIBLE_NOW during the
        // day. The trigger still fires on a failed attempt.
        register(TriggerType
                .event("player_bed_enter", g, PlayerBedEnterEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("block", e.getBed());
                            m.put("result", e.getBedEnterResult());
                        }, null, false, "block", "result")
                .doc("Un jugador intenta acostarse en una cama."));
        register(TriggerType.event("player_fish", g, PlayerFishEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // target is the caught entity and can be null, for instance at the
                            // casting stage. state says which stage of fishing this is.
                            m.put("target", e.getCaught());
                            m.put("state", e.getState());
                        }, null, false, "target", "state")
                .doc("Un jugador pesca (state: estado de la ca\u00f1a; target: lo que sac\u00f3)."));
        // The player function casts without checking, and the filter passed with it accepts only
        // events whose entity is a Player. The same pairing recurs for food, air, damage,
        // shooting, pickup, crafting and the inventory triggers.
        register(TriggerType
                .event("player_regain_health", g, EntityRegainHealthEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            m.put("amount", e.getAmount());
                            m.put("reason", e.getRegainReason());
                        }, e -> e.getEntity() instanceof Player, false, "amount", "reason")
                .doc("Un jugador recupera vida (amount, reason)."));
        register(TriggerType
                .event("player_food_change", g, FoodLevelChangeEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            // old_food is read from the player, whose food level the pending event
                            // has not yet changed. new_food is the level the event will set.
                            m.put("old_food", ((Player) e.getEntity()).getFoodLevel());
                            m.put("new_food", e.getFoodLevel());
                        }, e -> e.getEntity() instanceof Player, false,
                        "old_food", "new_food")
                .doc("Cambia el hambre de un jugador (old_food, new_food)."));
        // Recipe unlocks are advancements too; they are left out.
        register(TriggerType
                .event("player_advancement", g, PlayerAdvancementDoneEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("advancement", e.getAdvancement().getKey().toString()),
                        e -> !e.getAdvancement().getKey().getKey().startsWith("recipes/"),
                        false, "advancement")
                .doc("Un jugador consigue un logro (sin las recetas)."));
        register(TriggerType
                .event("player_swap_hands", g, PlayerSwapHandItemsEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // getMainHandItem is the stack that will end up in the main hand after
                            // the swap. So item is the incoming main-hand stack and offhand the
                            // incoming off-hand stack.
                            m.put("item", e.getMainHandItem());
                            m.put("offhand", e.getOffHandItem());
                        }, null, false, "item", "offhand")
                .doc("Un jugador cambia los \u00edtems de mano (tecla F)."));
        register(TriggerType
                .event("player_armor_change", g, PlayerArmorChangeEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // item is what the slot now holds and old_item what it held before, so
                            // putting a piece on gives an empty old_item and taking it off gives
                            // an empty item.
                            m.put("item", e.getNewItem());
                            m.put("old_item", e.getOldItem());
                            m.put("slot", e.getSlotType());
                        }, null, false, "item", "old_item", "slot")
                .doc("Un jugador se pone o se quita una pieza de armadura."));
        register(TriggerType
                .event("player_portal", g, PlayerPortalEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("from", e.getFrom());
                            m.put("to", e.getTo());
                            m.put("cause", e.getCause());
                        }, null, false, "from", "to", "cause")
                .doc("Un jugador usa un portal."));
        // The Adventure kick reason is flattened to plain text, the same way as chat.
        register(TriggerType
                .event("player_kick", g, PlayerKickEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("reason", plain(e.reason())), null, false, "reason")
                .doc("Un jugador es expulsado del servidor."));
        register(TriggerType
                .event("player_resource_pack", g, PlayerResourcePackStatusEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("status", e.getStatus()), null, false, "status")
                .doc("Un jugador responde al paquete de recursos (status)."));
        register(TriggerType
                .event("player_statistic", g, PlayerStatisticIncrementEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // Enum values are stored as their names. material and entity_type are
                            // null for statistics that carry neither, such as JUMP.
                            m.put("statistic", e.getStatistic().name());
                            m.put("previous_value", e.getPreviousValue());
                            m.put("new_value", e.getNewValue());
                            m.put("material", e.getMaterial() == null ? null : e.getMaterial().name());
                            m.put("entity_type", e.getEntityType() == null ? null : e.getEntityType().name());
                        }, null, false,
                        "statistic", "previous_value", "new_value", "material", "entity_type")
                .doc("Sube una estad\u00edstica del jugador (statistic: JUMP, MOB_KILLS\u2026;"
                        + " previous_value, new_value; material o entity_type si la estad\u00edstica los"
                        + " tiene). Algunas, como caminar, suben muy seguido."));
        register(TriggerType
                .event("player_air_change", g, EntityAirChangeEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            // Like the food trigger, old_air comes from the player before the
                            // event applies and new_air is the amount the event will set. max_air
                            // is read at the same moment for comparison.
                            Player p = (Player) e.getEntity();
                            m.put("old_air", p.getRemainingAir());
                            m.put("new_air", e.getAmount());
                            m.put("max_air", p.getMaximumAir());
                        }, e -> e.getEntity() instanceof Player, false,
                        "old_air", "new_air", "max_air")
                .doc("Cambia el aire de un jugador (old_air, new_air, max_air, en ticks: 300 es"
                        + " lleno). Bajo el agua corre en cada tick."));
        // The player function casts the sender, and the filter admits only player senders whose
        // buffer starts with "/". Console completions and buffers that are not commands never get
        // here.
        register(TriggerType
                .event("player_tab_complete", g, TabCompleteEvent.class,
                        e -> (Player) e.getSender(),
                        (e, m) -> {
                            String buffer = e.getBuffer();
                            m.put("buffer", buffer);
                            m.put("cmd", command(buffer));
                            // args is built differently from cmd.args: it splits on single spaces
                            // with limit -1, so empty words survive. Example: "/give Steve " gives
                            // rest "give Steve " and sp 4, so args is [Steve, ""], while cmd.args
                            // is just [Steve]. The empty last entry marks the word being typed.
                            // "/give" has no space and gives an empty args list.
                            String rest = buffer.startsWith("/") ? buffer.substring(1) : buffer;
                            int sp = rest.indexOf(' ');
                            m.put("args", sp < 0 ? new ArrayList<>()
                                    : new ArrayList<Object>(Arrays.asList(rest.substring(sp + 1).split(" ", -1))));
                            m.put("last", TabCompletions.last(buffer));
                            // The suggestions are copied into a new list, so editing the variable
                            // does not change the event's own list.
                            m.put("completions", new ArrayList<Object>(e.getCompletions()));
                        },
                        e -> e.getSender() instanceof Player && e.getBuffer().startsWith("/"),
                        false, "buffer", "cmd", "args", "last", "completions")
                .doc("Un jugador pide autocompletar un comando de un plugin (buffer: lo escrito;"
                        + " cmd, args; last: la palabra a medio escribir; completions: las sugerencias)."
                        + " La acci\u00f3n tab_complete las cambia. Los comandos de Minecraft los completa"
                        + " el cliente: no pasan por aqu\u00ed."));
    }

    private void combat() {
        String g = "combate";
        register(TriggerType
                .event("player_damage", g, EntityDamageEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            // cause and damage are set for any damage to a player. damager appears
                            // only for the by-entity subtype. It holds the responsible player when
                            // attacker finds one, including through a projectile, and otherwise
                            // the raw damaging entity such as a mob.
                            m.put("cause", e.getCause());
                            m.put("damage", e.getDamage());
                            if (e instanceof EntityDamageByEntityEvent b) {
                                Player a = attacker(b.getDamager());
                                m.put("damager", a != null ? a : b.getDamager());
                            }
                        }, e -> e.getEntity() instanceof Player, false,
                        "cause", "damage", "damager")
                .doc("Un jugador recibe da\u00f1o (cause; damager si fue una entidad o un jugador,"
                        + " tambi\u00e9n con proyectil)."));
        // Both the player function and the filter call attacker, so the trigger fires only when a
        // player is responsible, directly or by projectile. projectile holds the damaging entity
        // when it is a projectile and null for a melee hit.
        register(TriggerType
                .event("player_attack", g, EntityDamageByEntityEvent.class,
                        e -> attacker(e.getDamager()),
                        (e, m) -> {
                            m.put("target", e.getEntity());
                            m.put("damage", e.getDamage());
                            m.put("projectile",
                                    e.getDamager() instanceof Projectile ? e.getDamager() : null);
                        }, e -> attacker(e.getDamager()) != null, false,
                        "target", "damage", "projectile", "item")
                .doc("Un jugador golpea a una entidad, directo o con un proyectil (target, damage)."));
        // Listens to the same EntityDeathEvent as entity_death, but the filter requires a killer.
        // A death with no player killer reaches only entity_death. getKiller already returns a
        // Player, so no cast is needed.
        register(TriggerType
                .event("player_kill", g, EntityDeathEvent.class,
                        e -> e.getEntity().getKiller(),
                        (e, m) -> m.put("target", e.getEntity()),
                        e -> e.getEntity().getKiller() != null, false, "target", "item")
                .doc("Un jugador mata a una entidad (target)."));
        register(TriggerType
                .event("player_shoot", g, EntityShootBowEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            // item is the bow or crossbow stack, projectile the launched entity,
                            // and force the draw strength the event reports.
                            m.put("item", e.getBow());
                            m.put("projectile", e.getProjectile());
                            m.put("force", e.getForce());
                        }, e -> e.getEntity() instanceof Player, false,
                        "item", "projectile", "force")
                .doc("Un jugador dispara un arco o una ballesta (force)."));
        // The filter rejects projectiles whose shooter is not a player, including those with no
        // shooter, because instanceof is false for null.
        register(TriggerType
                .event("projectile_hit", g, ProjectileHitEvent.class,
                        e -> (Player) e.getEntity().getShooter(),
                        (e, m) -> {
                            // Which of target and block is set depends on what was hit, and the
                            // other one is null.
                            m.put("target", e.getHitEntity());
                            m.put("block", e.getHitBlock());
                            m.put("projectile", e.getEntity());
                        }, e -> e.getEntity().getShooter() instanceof Player, false,
                        "target", "block", "projectile")
                .doc("El proyectil de un jugador pega en una entidad o un bloque."));
    }

    private void blocks() {
        String g = "bloques";
        register(TriggerType
                .event("block_break", g, BlockBreakEvent.class, BlockBreakEvent::getPlayer,
                        (e, m) -> m.put("block", e.getBlock()), null, false, "block", "item")
                .doc("Un jugador rompe un bloque."));
        register(TriggerType
                .event("block_place", g, BlockPlaceEvent.class, BlockPlaceEvent::getPlayer,
                        (e, m) -> {
                            // block is the newly placed block, against the block it was placed
                            // onto, and item the stack in the hand used.
                            m.put("block", e.getBlockPlaced());
                            m.put("against", e.getBlockAgainst());
                            m.put("item", e.getItemInHand());
                        }, null, false, "block", "against", "item")
                .doc("Un jugador coloca un bloque (against: el bloque en que se apoya)."));
        // Keeps only clicks that hit a block with the main hand, so off-hand interact events are
        // dropped.
        register(TriggerType
                .event("block_interact", g, PlayerInteractEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("block", e.getClickedBlock());
                            m.put("action", clickAction(e));
                            m.put("face", e.getBlockFace());
                            // item is put only when a stack is held, so with an empty hand the key
                            // is absent rather than mapped to null.
                            if (e.getItem() != null) {
                                m.put("item", e.getItem());
                            }
                        }, e -> e.getClickedBlock() != null && mainHand(e.getHand()), false,
                        "block", "action", "face", "item")
                .doc("Un jugador hace clic en un bloque con la mano principal (action: RIGHT_CLICK,"
                        + " SHIFT_LEFT_CLICK\u2026)."));
        register(TriggerType
                .event("sign_change", g, SignChangeEvent.class,
                        SignChangeEvent::getPlayer,
                        (e, m) -> {
                            // Each sign line becomes a plain string, with null components stored
                            // as "". This gives lines one entry per component the event returns.
                            List<Object> lines = new ArrayList<>();
                            for (Component c : e.lines()) {
                                lines.add(plain(c));
                            }
                            m.put("lines", lines);
                            m.put("block", e.getBlock());
                        }, null, false, "lines", "block")
                .doc("Un jugador escribe un cartel (lines)."));
        register(TriggerType
                .event("bucket_fill", g, PlayerBucketFillEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("block", e.getBlockClicked());
                            m.put("item", e.getItemStack());
                        }, null, false, "block", "item")
                .doc("Un jugador llena un cubo."));
        register(TriggerType
                .event("bucket_empty", g, PlayerBucketEmptyEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            // bucket is the bucket's material, while block is the block that was
                            // clicked.
                            m.put("block", e.getBlockClicked());
                            m.put("bucket", e.getBucket());
                        }, null, false, "block", "bucket")
                .doc("Un jugador vac\u00eda un cubo."));
    }

    private void items() {
        String g = "\u00edtems";
        // Unlike block_interact, no block is required, so block is null for air clicks. A single
        // main-hand click on a block with an item held passes the filters of player_interact,
        // block_interact and item_interact alike.
        register(TriggerType
                .event("player_interact", g, PlayerInteractEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("action", clickAction(e));
                            m.put("block", e.getClickedBlock());
                            if (e.getItem() != null) {
                                m.put("item", e.getItem());
                            }
                        }, e -> mainHand(e.getHand()), false, "action", "block", "item")
                .doc("Un jugador hace clic, con o sin bloque, con la mano principal (action)."));
        // Excludes PHYSICAL explicitly, so only left and right clicks with a held stack qualify.
        // item is non-null here because the filter demands it.
        register(TriggerType
                .event("item_interact", g, PlayerInteractEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("item", e.getItem());
                            m.put("action", clickAction(e));
                            m.put("block", e.getClickedBlock());
                        }, e -> e.getItem() != null && mainHand(e.getHand())
                        && e.getAction() != org.bukkit.event.block.Action.PHYSICAL, false,
                        "item", "action", "block")
                .doc("Un jugador hace clic con un \u00edtem en la mano principal (action)."));
        register(TriggerType
                .event("item_consume", g, PlayerItemConsumeEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("item", e.getItem()), null, false, "item")
                .doc("Un jugador come o bebe un \u00edtem."));
        register(TriggerType
                .event("item_craft", g, CraftItemEvent.class,
                        e -> (Player) e.getWhoClicked(),
                        (e, m) -> {
                            // item is the recipe's single result stack whatever the click, so a
                            // shift-click that crafts several still reports one craft's result.
                            m.put("item", e.getRecipe().getResult());
                            m.put("click", e.getClick());
                        }, e -> e.getWhoClicked() instanceof Player, false, "item", "click")
                .doc("Un jugador fabrica un \u00edtem (item: el resultado)."));
        register(TriggerType
                .event("item_drop", g, PlayerDropItemEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            // item is the stack inside the dropped entity, and entity is the
                            // dropped item entity itself.
                            m.put("item", e.getItemDrop().getItemStack());
                            m.put("entity", e.getItemDrop());
                        }, null, false, "item", "entity")
                .doc("Un jugador tira un \u00edtem."));
        register(TriggerType
                .event("item_pickup", g, EntityPickupItemEvent.class,
                        e -> (Player) e.getEntity(),
                        (e, m) -> {
                            m.put("item", e.getItem().getItemStack());
                            m.put("entity", e.getItem());
                        }, e -> e.getEntity() instanceof Player, false, "item", "entity")
                .doc("Un jugador recoge un \u00edtem del suelo."));
        register(TriggerType
                .event("item_held", g, PlayerItemHeldEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            // Both slot indexes are read back from the player's inventory, so item
                            // is what sits in the new slot and previous_item what sits in the old
                            // one. An empty slot may give null.
                            m.put("item", e.getPlayer().getInventory().getItem(e.getNewSlot()));
                            m.put("previous_item",
                                    e.getPlayer().getInventory().getItem(e.getPreviousSlot()));
                            m.put("slot", e.getNewSlot());
                        }, null, false, "item", "previous_item", "slot")
                .doc("Un jugador cambia de ranura en la barra (item: el nuevo, previous_item: el anterior)."));
        register(TriggerType
                .event("item_enchant", g, EnchantItemEvent.class, EnchantItemEvent::getEnchanter,
                        (e, m) -> {
                            m.put("item", e.getItem());
                            // Each enchantment is keyed by its key's path without namespace, so
                            // minecraft:sharpness becomes "sharpness", mapped to its level. The
                            // LinkedHashMap keeps the event map's iteration order.
                            Map<String, Object> ench = new LinkedHashMap<>();
                            e.getEnchantsToAdd().forEach((k, v) ->
                                    ench.put(k.getKey().getKey(), v));
                            m.put("enchants", ench);
                            m.put("cost", e.getExpLevelCost());
                        }, null, false, "item", "enchants", "cost")
                .doc("Un jugador encanta un \u00edtem en la mesa (enchants, cost)."));
        register(TriggerType
                .event("item_repair", g, InventoryClickEvent.class,
                        e -> (Player) e.getWhoClicked(),
                        (e, m) -> {
                            // takesRepairResult is this trigger's filter and accepts only anvil
                            // and grindstone views. A view that is not an AnvilView is therefore a
                            // grindstone. base_item and addition are input slots 0 and 1 of the
                            // top inventory.
                            boolean anvil = e.getView() instanceof org.bukkit.inventory.view.AnvilView;
                            org.bukkit.inventory.Inventory top = e.getView().getTopInventory();
                            m.put("item", e.getCurrentItem());
                            m.put("repair_type", anvil ? "ANVIL" : "GRINDSTONE");
                            m.put("base_item", top.getItem(0));
                            m.put("addition", top.getItem(1));
                            String rename = anvil
                                    ? ((org.bukkit.inventory.view.AnvilView) e.getView()).getRenameText()
                                    : null;
                            // rename_text is "" both for grindstones and for anvils without a
                            // rename, and level_cost is 0 for grindstones, so neither variable is
                            // null.
                            m.put("rename_text", rename == null ? "" : rename);
                            m.put("level_cost", anvil
                                    ? ((org.bukkit.inventory.view.AnvilView) e.getView()).getRepairCost()
                                    : 0);
                        }, Triggers::takesRepairResult, false,
                        "item", "repair_type", "base_item", "addition", "rename_text", "level_cost")
                .doc("Un jugador saca el resultado de un yunque o una afiladora (repair_type: ANVIL o"
                        + " GRINDSTONE; rename_text, level_cost, base_item, addition)."));
        register(TriggerType
                .event("item_mend", g, PlayerItemMendEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> {
                            // amount is the durability the orb restores and orb is the experience
                            // orb entity.
                            m.put("item", e.getItem());
                            m.put("amount", e.getRepairAmount());
                            m.put("orb", e.getExperienceOrb());
                        }, null, false, "item", "amount", "orb")
                .doc("Mending repara un \u00edtem del jugador con un orbe de experiencia (spec 015;"
                        + " amount: durabilidad que repara, orb). cancel hace que el orbe d\u00e9 experiencia"
                        + " en vez de reparar."));
        register(TriggerType
                .event("item_break", g, PlayerItemBreakEvent.class, PlayerEvent::getPlayer,
                        (e, m) -> m.put("item", e.getBrokenItem()), null, false, "item")
                .doc("Se rompe la herramienta o la armadura de un jugador."));
    }

    private void inventory() {
        String g = "inventario";
        register(TriggerType
                .event("inventory_open", g, InventoryOpenEvent.class,
                        e -> (Player) e.getPlayer(),
                        (e, m) -> {
                            // The view title is flattened to plain text so rules can compare it as
                            // a string.
                            m.put("title", plain(e.getView().title()));
                            m.put("inventory_type", e.getInventory().getType());
                        }, e -> e.getPlayer() instanceof Player, false,
                        "title", "inventory_type")
                .doc("Un jugador abre un inventario (title, inventory_type)."));
        register(TriggerType
                .event("inventory_close", g, InventoryCloseEvent.class,
                        e -> (Player) e.getPlayer(),
                        (e, m) -> {
                            m.put("title", plain(e.getView().title()));
                            m.put("inventory_type", e.getInventory().getType());
                        }, e -> e.getPlayer() instanceof Player, false,
                        "title", "inventory_type")
                .doc("Un jugador cierra un inventario."));
        register(TriggerType
                .event("inventory_click", g, InventoryClickEvent.class,
                        e -> (Player) e.getWhoClicked(),
                        (e, m) -> {
                            m.put("item", e.getCurrentItem());
                            m.put("cursor", e.getCursor());
                            // slot is the index within the clicked inventory, while raw_slot
                            // counts across the whole view with the top inventory first. Two
                            // places can share a slot number, but never a raw_slot.
                            m.put("slot", e.getSlot());
                            m.put("raw_slot", e.getRawSlot());
                            m.put("click", e.getClick());
                            m.put("title", plain(e.getView().title()));
                            // The type comes from the view's top inventory, so a click in the
                            // player's own bottom inventory still reports the open container's
                            // type. Open and close read it from the event's inventory instead.
                            m.put("inventory_type", e.getView().getTopInventory().getType());
                        }, e -> e.getWhoClicked() instanceof Player, false, "item", "cursor",
                        "slot", "raw_slot", "click", "title", "inventory_type")
                .doc("Un jugador hace clic en un inventario (slot, raw_slot, click, cursor, title)."));
    }

    private void entities() {
        String g = "entidades";
        // The main-hand filter drops the off-hand event of each right-click. A right-click on a
        // Citizens NPC matches both this trigger and npc_click, which listen to the same event.
        register(TriggerType
                .event("entity_interact", g, PlayerInteractEntityEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> m.put("target", e.getRightClicked()),
                        e -> mainHand(e.getHand()), false, "target", "item")
                .doc("Un jugador hace clic derecho en una entidad (target)."));
        // Has no player function since spawns have no acting player. world and location are stored
        // next to the declared entity and reason.
        register(TriggerType
                .event("entity_spawn", g, CreatureSpawnEvent.class, null,
                        (e, m) -> {
                            m.put("entity", e.getEntity());
                            m.put("reason", e.getSpawnReason());
                            m.put("world", e.getEntity().getWorld());
                            m.put("location", e.getLocation());
                        }, null, false, "entity", "reason")
                .doc("Aparece una criatura (entity, reason); sin jugador."));
        // The player is the killer, when a player killed the entity.
        register(TriggerType
                .event("entity_death", g, EntityDeathEvent.class,
                        e -> e.getEntity().getKiller(),
                        (e, m) -> {
                            // Both killer and the player function read getKiller, so on a death
                            // with no player killer both are null. The trigger still fires because
                            // it has no filter.
                            m.put("entity", e.getEntity());
                            m.put("killer", e.getEntity().getKiller());
                            m.put("world", e.getEntity().getWorld());
                            m.put("location", e.getEntity().getLocation());
                        }, null, false, "entity", "killer")
                .doc("Muere una entidad (entity; player y killer si la mat\u00f3 un jugador)."));
    }

    private void server() {
        String g = "servidor";
        register(TriggerType
                .event("console_command", g, ServerCommandEvent.class, null,
                        (e, m) -> {
                            // Uses the same parser as player_command, so a console line yields the
                            // same cmd shape with or without a leading slash. args again shares
                            // its list with cmd.args, and sender is the command sender the event
                            // reports.
                            Map<String, Object> cmd = command(e.getCommand());
                            m.put("cmd", cmd);
                            m.put("args", cmd.get("args"));
                            m.put("sender", e.getSender());
                        }, null, false, "cmd", "args", "sender")
                .doc("La consola ejecuta un comando (cmd, args, sender)."));
        // Special entries carry only a name, a Kind, the group and their variable names. Nothing
        // in this class fills those variables.
        register(TriggerType
                .special("server_start", TriggerType.Kind.SERVER_START, g, "world")
                .doc("Al arrancar el servidor, cuando OmniEvents termina de cargar."));
        register(TriggerType
                .special("server_stop", TriggerType.Kind.SERVER_STOP, g, "world")
                .doc("El servidor se apaga."));
        register(TriggerType
                .special("timer", TriggerType.Kind.TIMER, g, "player", "world", "location")
                .doc("Cada cierto tiempo (every); por defecto una vez por jugador conectado (per_player)."));
        // clock declares the same variables as timer plus time.
        register(TriggerType
                .special("clock", TriggerType.Kind.CLOCK, g, "player", "world", "location", "time")
                .doc("A una hora del d\u00eda (at: HH:mm, timezone)."));
        register(TriggerType
                .special("call", TriggerType.Kind.CALL, g, "player", "event", "world",
                        "location", "sender", "caller")
                .doc("Solo corre cuando otra regla la llama (call) o con /omni call; sus args"
                        + " llegan como var.<nombre>."));
        register(TriggerType
                .special("command", TriggerType.Kind.COMMAND, g, "player", "sender",
                        "cmd", "args", "world", "location")
                .doc("Registra un comando real (command: name, aliases, permission, tab) y corre"
                        + " al usarlo."));
        register(TriggerType
                .special("state", TriggerType.Kind.STATE, g, "player", "world", "location")
                .doc("Cuando la expresi\u00f3n de when pasa a ser verdad (on_enter) o deja de serlo"
                        + " (on_exit), por jugador; sin sondeo: se revisa solo con los eventos de los que depende."));
        register(TriggerType
                .special("var_expire", TriggerType.Kind.VAR_EXPIRE, g, "player", "world",
                        "location", "variable", "value", "scope")
                .doc("Caduca una variable con expire (spec 009): una pvar de un jugador conectado"
                        + " (con player) o una gvar. variable: el nombre; value: lo \u00faltimo que val\u00eda;"
                        + " scope: pvar o gvar."));
        register(TriggerType
                .special("custom", TriggerType.Kind.CUSTOM, g, "player", "event", "world",
                        "location")
                .doc("Cualquier evento de Bukkit o de otro plugin por su clase (event,"
                        + " player_from)."));
    }

    /** Top-level variable roots shared by every trigger. */
    public static final List<String> COMMON_ROOTS = List.of(
            "server", "rule", "online", "source", "target", "item", "block", "entity");

    /** The value as a block, or null if it is not one. */
    static Block blockOf(Object o) {
        // Pattern matching returns the block for a Block and null for anything else, including
        // null.
        return o instanceof Block b ? b : null;
    }

    /**
     * All three menu triggers share Kind.MENU and differ only by name and declared variables.
     * menu_click adds slot, click and item.
     */
    private void menus() {
        String g = "menús";
        register(TriggerType
                .special("menu_open", TriggerType.Kind.MENU, g, "player", "world", "location",
                        "menu")
                .doc("Abrir un men\u00fa (open_menu): su permission, conditions y cost son el"
                        + " requisito y on_open las acciones. Lo compila el men\u00fa; no se escribe a mano."));
        register(TriggerType
                .special("menu_click", TriggerType.Kind.MENU, g, "player", "world", "location",
                        "menu", "slot", "click", "item")
                .doc("Un clic en un \u00edtem de un men\u00fa (click, left_click, right_click,"
                        + " shift_click). click: left, right, shift_left, shift_right, middle, number,"
                        + " drop o bedrock. Lo compila el men\u00fa; no se escribe a mano."));
        register(TriggerType
                .special("menu_close", TriggerType.Kind.MENU, g, "player", "world", "location",
                        "menu")
                .doc("Cerrar un men\u00fa (on_close). Lo compila el men\u00fa; no se escribe a mano."));
    }

    // Triggers that need another plugin (WorldGuard, Citizens, ProtocolLib).
    private void integrations() {
        String g = "integraciones";
        // region_enter and region_leave share Kind.REGION and declare the same variables, so only
        // the name tells entering from leaving.
        register(TriggerType
                .special("region_enter", TriggerType.Kind.REGION, g,
                        "player", "world", "location", "region", "event")
                .doc("El jugador entra a una regi\u00f3n de WorldGuard (region.id, region.priority);"
                        + " cancel impide la entrada. Necesita WorldGuard."));
        register(TriggerType
                .special("region_leave", TriggerType.Kind.REGION, g,
                        "player", "world", "location", "region", "event")
                .doc("El jugador sale de una regi\u00f3n de WorldGuard (region.id); cancel lo deja"
                        + " dentro. Necesita WorldGuard."));
        // Same event as entity_interact with an extra Npcs.isNpc check on the clicked entity. npc
        // holds whatever Npcs.info returns for that entity.
        register(TriggerType
                .event("npc_click", g, PlayerInteractEntityEvent.class,
                        PlayerEvent::getPlayer,
                        (e, m) -> {
                            m.put("target", e.getRightClicked());
                            m.put("npc", Npcs.info(e.getRightClicked()));
                        }, e -> mainHand(e.getHand()) && Npcs.isNpc(e.getRightClicked()),
                        false, "npc", "target", "item")
                .doc("Un jugador hace clic derecho en un NPC de Citizens (npc.id, npc.name,"
                        + " npc.entity). Necesita Citizens."));
        // Unlike player_attack, the damager must itself be a Player, so a projectile hitting an
        // NPC does not count. A melee hit on an NPC matches both this trigger and player_attack.
        register(TriggerType
                .event("npc_left_click", g, EntityDamageByEntityEvent.class,
                        e -> (Player) e.getDamager(),
                        (e, m) -> {
                            m.put("target", e.getEntity());
                            m.put("npc", Npcs.info(e.getEntity()));
                        }, e -> e.getDamager() instanceof Player && Npcs.isNpc(e.getEntity()),
                        false, "npc", "target", "item")
                .doc("Un jugador golpea (clic izquierdo) un NPC de Citizens (npc.id, npc.name,"
                        + " npc.entity). Necesita Citizens."));
        // One of the three triggers flagged true. message, message_legacy, json and type are
        // copied from the ReceivedChatEvent as they are, with no plain-text conversion in this
        // class.
        register(TriggerType
                .event("player_receive_chat", g, ReceivedChatEvent.class,
                        ReceivedChatEvent::getPlayer,
                        (e, m) -> {
                            m.put("message", e.getMessage());
                            m.put("message_legacy", e.getLegacy());
                            m.put("json", e.getJson());
                            m.put("type", e.getType());
                        }, null, true, "message", "message_legacy", "json", "type")
                .doc("Un jugador va a recibir un mensaje del chat o del sistema (as\u00edncrono, en el"
                        + " hilo de red): message sin formato, message_legacy con c\u00f3digos &, json,"
                        + " type (SYSTEM, DISGUISED o PLAYER). cancel hace que no lo vea; la barra de"
                        + " acci\u00f3n no cuenta. Es texto no confiable. Necesita ProtocolLib."));
    }

}
