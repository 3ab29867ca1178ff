/*
 * Converts a ConditionalEvents plugin folder into OmniEvents rule files. importFolder reads the
 * to_condition groups from config.yml, gathers every .yml event file, and writes one output file
 * per source that holds at least one event. For each event, convertEvent copies the options,
 * converts action groups lazily through group() with a cache and a self-call guard, and folds
 * condition lines into an if/then/else tree with nest(). Conditions and action text go through
 * convertCondition, operand, var and known, which turn %var% placeholders into expressions;
 * actions go through convertAction, action and their helpers. The fields event, type, deselect,
 * rawGroups, groupCache, inTarget and locals hold state for the event being converted, so
 * convertEvent must set them before any group or condition is converted, while notes and review
 * build up over the whole run.
 */
package dev.leo.omnievents.importer;

import dev.leo.omnievents.expr.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Converts ConditionalEvents {@code config.yml} and {@code events/*.yml} into OmniEvents rules where possible. */
public final class ConditionalEventsImporter {

    /**
     * Result of importFolder: events is the number of event sections converted, review is how many
     * REVISAR log actions were emitted, and notes is the importer's own notes list rather than a
     * copy.
     */
    public record Report(int events, int review, List<String> notes) {
    }

    /**
     * Maps each ConditionalEvents event type (lower-cased) to its OmniEvents trigger name where
     * the two differ; any type not listed is passed through unchanged by getOrDefault, so
     * repetitive becomes timer while player_join stays player_join.
     */
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("player_leave", "player_quit"), Map.entry("player_pre_join", "player_pre_login"),
            Map.entry("player_levelup", "player_level_change"), Map.entry("player_armor", "player_armor_change"),
            Map.entry("player_offhand", "player_swap_hands"), Map.entry("player_swap_hand", "player_swap_hands"),
            Map.entry("player_open_inventory", "inventory_open"), Map.entry("player_close_inventory", "inventory_close"),
            Map.entry("player_click_inventory", "inventory_click"), Map.entry("item_move", "inventory_click"),
            Map.entry("player_run", "player_sprint"), Map.entry("player_change_food", "player_food_change"),
            Map.entry("item_select", "item_held"), Map.entry("repetitive", "timer"),
            Map.entry("repetitive_server", "timer"), Map.entry("citizens_right_click_npc", "npc_click"),
            Map.entry("wgevents_region_enter", "region_enter"), Map.entry("wgevents_region_leave", "region_leave"),
            Map.entry("player_change_air", "player_air_change"),
            Map.entry("protocollib_receive_message", "player_receive_chat"));
    /**
     * Maps an event type with no OmniEvents trigger to the explanation that convertEvent appends
     * to that event's note.
     */
    private static final Map<String, String> NO_TYPE = Map.of();
    /**
     * Maps a ConditionalEvents variable name (lower-cased, without the % signs) to an OmniEvents
     * expression; known() consults it only after BY_TYPE, so a per-type override wins. Compound
     * values are wrapped in parentheses so they stay grouped when operand concatenates them, e.g.
     * %command% becomes ('/' + cmd.full).
     */
    private static final Map<String, String> VARS = Map.ofEntries(
            Map.entry("player", "player.name"), Map.entry("main_command", "('/' + cmd.name)"),
            Map.entry("command", "('/' + cmd.full)"), Map.entry("args_length", "args.size"),
            Map.entry("message", "message"), Map.entry("block", "block.type"), Map.entry("block_x", "block.x"),
            Map.entry("block_y", "block.y"), Map.entry("block_z", "block.z"), Map.entry("block_world", "block.world.name"),
            Map.entry("block_data", "block.states"), Map.entry("action_type", "action"), Map.entry("face", "face"),
            Map.entry("victim", "target.type"), Map.entry("victim_name", "target.name"),
            Map.entry("victim_color_format_name", "target.name"), Map.entry("victim_uuid", "target.uuid"),
            Map.entry("victim_health", "target.health"), Map.entry("victim_block_x", "target.block_x"),
            Map.entry("victim_block_y", "target.block_y"), Map.entry("victim_block_z", "target.block_z"),
            Map.entry("victim_block_world", "target.world.name"), Map.entry("entity", "target.type"),
            Map.entry("entity_name", "target.name"), Map.entry("entity_color_format_name", "target.name"),
            Map.entry("entity_x", "target.x"), Map.entry("entity_y", "target.y"), Map.entry("entity_z", "target.z"),
            Map.entry("entity_world", "target.world.name"), Map.entry("entity_uuid", "target.uuid"),
            Map.entry("damage", "event.final_damage"), Map.entry("original_damage", "event.damage"),
            Map.entry("cause", "cause"), Map.entry("killer_name", "killer.name"),
            Map.entry("killer_color_format_name", "killer.name"), Map.entry("killer_type", "killer.type"),
            Map.entry("damager_type", "damager.type"), Map.entry("damager_name", "damager.name"),
            Map.entry("damager_color_format_name", "damager.name"), Map.entry("is_critical", "event.critical"),
            Map.entry("world_from", "from_world.name"), Map.entry("world_to", "player.world.name"),
            Map.entry("online_players_from", "from_world.players"),
            Map.entry("online_players_to", "player.world.players"), Map.entry("old_level", "old_level"),
            Map.entry("new_level", "new_level"), Map.entry("old_food_level", "old_food"),
            Map.entry("new_food_level", "new_food"), Map.entry("is_sneaking", "sneaking"),
            Map.entry("is_running", "sprinting"), Map.entry("empty", "''"),
            Map.entry("respawn_world", "location.world.name"), Map.entry("x", "location.block_x"),
            Map.entry("y", "location.block_y"), Map.entry("z", "location.block_z"),
            Map.entry("inventory_title", "title"), Map.entry("inventory_title_color_format", "title"),
            Map.entry("inventory_type", "inventory_type"), Map.entry("click_type", "click"),
            Map.entry("slot", "slot"), Map.entry("slot_type", "event.slot_type"), Map.entry("name", "name"),
            Map.entry("ip", "ip"), Map.entry("uuid", "uuid"), Map.entry("reason", "reason"), Map.entry("state", "state"),
            Map.entry("result", "result"), Map.entry("amount", "amount"),
            Map.entry("caught_type", "target.type"), Map.entry("caught_x", "target.x"),
            Map.entry("caught_y", "target.y"), Map.entry("caught_z", "target.z"), Map.entry("armor_type", "slot"),
            Map.entry("equip_type", "(item.is_air ? 'UNEQUIP' : 'EQUIP')"),
            Map.entry("enchantment_list", "enchants"), Map.entry("rename_text", "rename_text"),
            Map.entry("repair_type", "repair_type"), Map.entry("npc_id", "npc.id"), Map.entry("npc_name", "npc.name"),
            Map.entry("region", "region.id"), Map.entry("time", "var.cooldown_left"),
            Map.entry("world_is_raining", "player.world.has_storm"),
            Map.entry("player_is_present", "(player != null)"),
            Map.entry("attack_type", "(projectile != null ? str(projectile.type) : 'PLAYER')"),
            Map.entry("world_time_{player_world}", "player.world.time"),
            Map.entry("statistic_name", "statistic"), Map.entry("previous_value", "previous_value"),
            Map.entry("new_value", "new_value"), Map.entry("random_player", "pick(players()).name"),
            Map.entry("random_last", "random_last()"),
            Map.entry("playerblock_inside", "player.location.block.type"),
            Map.entry("player_is_outside", "is_outside()"));
    /** Variables de player_receive_chat / protocollib_receive_message. */
    private static final Map<String, String> RECEIVE =
            Map.of("json_message", "json",
                    "normal_message", "message_legacy",
                    "normal_message_without_color_codes", "message");
    /** player_offhand / player_swap_hand: el movimiento lo define qué mano queda vacía. */
    private static final String MOVEMENT =
            "(item.is_air && offhand.is_air ? 'NOTHING' : item.is_air ? 'PLACE'" +
                    " : offhand.is_air ? 'RECOVER' : 'SWAP')";
    /** Variables que cambian de significado según el tipo de evento. */
    private static final Map<String, Map<String, String>> BY_TYPE = Map.of(
            "player_click_inventory", Map.of("action_type", "event.action"),
            "item_move", Map.of("action_type", "event.action"),
            "player_statistic", Map.of("entity", "entity_type", "block", "material"),
            "entity_spawn", entityRoot("entity"), "item_pickup", entityRoot("entity"),
            "protocollib_receive_message", RECEIVE,
            "player_receive_chat", RECEIVE,
            "player_offhand", Map.of("movement_type", MOVEMENT),
            "player_swap_hand", Map.of("movement_type", MOVEMENT));

    /**
     * Builds the entity_* variable set under another root name, so for entity_spawn and
     * item_pickup %entity_x% resolves to entity.x instead of the target.x that VARS gives.
     */
    private static Map<String, String> entityRoot(String root) {
        return Map.of("entity", root + ".type", "entity_name", root + ".name",
                "entity_color_format_name", root + ".name", "entity_x", root + ".x",
                "entity_y", root + ".y", "entity_z", root + ".z",
                "entity_world", root + ".world.name", "entity_uuid", root + ".uuid");
    }

    /** Prefijos de variables de ConditionalEvents sin equivalente: se avisan una vez por evento. */
    private static final List<String> CE_ONLY = List.of(
            "player_attack_cooldown", "format_remove_", "item_meta", "item_itemsadder_id",
            "block_head_texture", "item_model", "message_type");

    /**
     * Count of REVISAR placeholders produced by review(); it is never reset, so it covers every
     * file imported by this instance.
     */
    private int review;
    /**
     * Warnings in the form "event: message", collected across all files and events and handed back
     * inside the Report.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * Keys of the form "event|prefix" that make var() warn about each CE_ONLY prefix once per
     * event name, not once per occurrence.
     */
    private final Set<String> noted = new HashSet<>();
    /**
     * Config.to_condition_groups from config.yml, mapping a group name to its condition lines; the
     * to_condition prefix in target() reads it, so it must be filled before any event is
     * converted.
     */
    private final Map<String, List<String>> conditionGroups = new HashMap<>();
    /**
     * Name of the event being converted, used as the prefix of every note; it stays "?" until
     * convertEvent runs.
     */
    private String event = "?";
    /**
     * Lower-cased type of the current event; known() uses it to pick BY_TYPE overrides and to
     * resolve select_type for item_select.
     */
    private String type = "";
    /** Dentro de una acción con prefijo to_*, el jugador del evento pasa a ser source. */
    private boolean inTarget;

    /** Grupos de acciones del evento en curso, sin convertir: se convierten al usarse. */
    private Map<String, List<String>> rawGroups = Map.of();
    /** item_select cuyas condiciones piden %select_type% deselect: los ítems se leen de previous_item. */
    private boolean deselect;
    /**
     * Converted action lists of the current event, keyed by group name; convertEvent clears it per
     * event and preloads the no_cooldown variants before anything else reads it.
     */
    private final Map<String, List<Object>> groupCache = new HashMap<>();
    /**
     * Names of groups whose conversion is in progress; group() adds a name before converting and
     * removes it after, so meeting a name already present means the group reaches itself.
     */
    private final Set<String> converting = new HashSet<>();
    /** Variables pasadas a un grupo con execute grupo{...}: %nombre% resuelve a var.nombre. */
    private final Set<String> locals = new HashSet<>();

    /**
     * Converts a whole ConditionalEvents folder and writes the results into outFolder, one file
     * per source file that contained events.
     */
    public Report importFolder(File ceFolder, File outFolder) {
        int events = 0;
        // With no source folder, the report holds only this note; the output folder is not
        // created.
        if (!ceFolder.isDirectory()) {
            notes.add("no se encontró la carpeta " + ceFolder.getPath());
            return new Report(0, 0, notes);
        }
        List<File> files = new ArrayList<>();
        // config.yml is read twice: first here for its to_condition groups, then in the loop below
        // for any events it holds under Events.
        File config = new File(ceFolder, "config.yml");
        if (config.exists()) {
            files.add(config);
            ConfigurationSection groups = YamlConfiguration.loadConfiguration(config)
                    .getConfigurationSection("Config.to_condition_groups");
            if (groups != null) {
                for (String g : groups.getKeys(false)) {
                    conditionGroups.put(g, groups.getStringList(g));
                }
            }
        }
        // Event files are gathered recursively from the events subfolder after config.yml, so
        // config.yml is always converted first when it exists.
        collect(new File(ceFolder, "events"), files);
        outFolder.mkdirs();
        for (File f : files) {
            YamlConfiguration in = YamlConfiguration.loadConfiguration(f);
            // A file with an Events section uses that section; otherwise config.yml is skipped,
            // because its top level holds settings, while any other file treats its own top-level
            // keys as event names.
            ConfigurationSection root = in.isConfigurationSection("Events") ? in.getConfigurationSection("Events")
                    : f.equals(config) ? null : in;
            if (root == null) {
                continue;
            }
            YamlConfiguration out = new YamlConfiguration();
            int n = 0;
            for (String name : root.getKeys(false)) {
                ConfigurationSection ev = root.getConfigurationSection(name);
                // Only sections with a type key count as events; other keys are ignored without a
                // note.
                if (ev != null && ev.contains("type")) {
                    out.set(name, convertEvent(name, ev));
                    n++;
                }
            }
            // A file with no convertible events produces no output file and adds nothing to the
            // event count.
            if (n == 0) {
                continue;
            }
            events += n;
            // Output name strips a .yml or .yaml ending and adds .yml, so events/spawn.yml becomes
            // spawn.yml and config.yml stays config.yml.
            String outName = (f.equals(config) ? "config" : f.getName().replaceAll("\\.ya?ml$", "")) + ".yml";
            try {
                out.options().setHeader(List.of(
                        "Importado de ConditionalEvents (" + f.getName() + ") por /omni import.",
                        "Busca 'REVISAR' para lo que no se pudo traducir automáticamente."));
                // A failed write is recorded as a note and the loop moves on; that file's events
                // were already added to the count.
                out.save(new File(outFolder, outName));
            } catch (IOException e) {
                notes.add("no se pudo escribir " + outName + ": " + e.getMessage());
            }
        }
        return new Report(events, review, notes);
    }

    /**
     * Depth-first walk that adds every .yml file under dir; listFiles returns null when dir is not
     * a readable directory, which ends that branch quietly.
     */
    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().endsWith(".yml")) {
                out.add(f);
            }
        }
    }

    /**
     * Builds the output map for one event in a fixed key order (LinkedHashMap), starting with
     * trigger and ending with actions.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> convertEvent(String name, ConfigurationSection ev) {
        // event, type and deselect are set first because group(), var() and known() read them
        // during every conversion below.
        event = name;
        type = ev.getString("type", "").toLowerCase(Locale.ROOT);
        // For item_select, if any condition compares %select_type% to deselect (==, equals or
        // equalsignorecase, any case), the item variables read previous_item and %select_type%
        // resolves to the constant 'DESELECT'.
        deselect = type.equals("item_select") && ev.getStringList("conditions").stream()
                .anyMatch(l -> l.matches("(?i).*%select_type%\\s+(==|equals|equalsignorecase)\\s+deselect.*"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("trigger", TYPES.getOrDefault(type, type));
        if (NO_TYPE.containsKey(type)) {
            note(name, "el evento " + type + " no tiene equivalente: " + NO_TYPE.get(type));
        }
        // repetitive_server maps to timer like repetitive, but runs once for the server rather
        // than per player.
        if (type.equals("repetitive_server")) {
            r.put("per_player", false);
        }
        // repetitive_time is in ticks, so 40 becomes "40t".
        if (ev.contains("repetitive_time")) {
            r.put("every", ev.getInt("repetitive_time") + "t");
        }
        if (ev.contains("enabled")) {
            r.put("enabled", ev.getBoolean("enabled"));
        }
        if (ev.contains("ignore_with_permission")) {
            r.put("bypass_permission", ev.getString("ignore_with_permission"));
        }
        // getBoolean returns false when the key is missing, so ignore_cancelled and limit are only
        // written when the source sets them to true.
        if (ev.getBoolean("ignore_if_cancelled")) {
            r.put("ignore_cancelled", true);
        }
        // Cooldown is in seconds, and the bypass permission is built from the event name: cooldown
        // 5 on event spawn gives "5s" and conditionalevents.bypasscooldown.spawn.
        if (ev.contains("cooldown")) {
            r.put("cooldown", ev.getInt("cooldown") + "s");
            r.put("cooldown_bypass", "conditionalevents.bypasscooldown." + name);
        }
        if (ev.getBoolean("one_time")) {
            r.put("limit", 1);
        }
        // custom_event_data names the event class to listen to and, optionally, the variable that
        // supplies the player.
        if (ev.isConfigurationSection("custom_event_data")) {
            ConfigurationSection c = ev.getConfigurationSection("custom_event_data");
            r.put("event", c.getString("event"));
            if (c.contains("player_variable")) {
                r.put("player_from", c.getString("player_variable"));
            }
            if (c.contains("variables_to_capture")) {
                note(name, "variables_to_capture: usa event.<propiedad> directamente en las expresiones");
            }
        }
        // A fresh group map and an empty cache for each event keep one event's group names from
        // resolving inside another; groups stay unconverted until something references them.
        ConfigurationSection groups = ev.getConfigurationSection("actions");
        rawGroups = new LinkedHashMap<>();
        groupCache.clear();
        if (groups != null) {
            for (String g : groups.getKeys(false)) {
                rawGroups.put(g, groups.getStringList(g));
            }
        }
        // Los grupos que no gastan enfriamiento ni límite empiezan con no_cooldown.
        Set<String> noUsage = new LinkedHashSet<>();
        // The LinkedHashSet keeps a group listed under both prevent keys from being prefixed
        // twice.
        noUsage.addAll(ev.getStringList("prevent_cooldown_activation"));
        noUsage.addAll(ev.getStringList("prevent_one_time_activation"));
        // OmniEvents has one no_cooldown marker, so if an event uses one prevent list together
        // with the other limit kind, the marker frees both; the note records that.
        if ((!ev.getStringList("prevent_cooldown_activation").isEmpty() && ev.getBoolean("one_time"))
                || (!ev.getStringList("prevent_one_time_activation").isEmpty() && ev.contains("cooldown"))) {
            note(name, "no_cooldown libera el enfriamiento y el límite a la vez (CE separa "
                    + "prevent_cooldown_activation y prevent_one_time_activation)");
        }
        // These groups are converted now with no_cooldown put first and stored in the cache, so
        // every later reference (default, execute lines, execute_action_group) gets the marked
        // list; this must happen before group("default") runs.
        for (String g : noUsage) {
            List<Object> conv = new ArrayList<>(group(g));
            conv.add(0, "no_cooldown");
            groupCache.put(g, conv);
        }
        // default is converted even when the event has none, giving an empty list that becomes the
        // plain actions or the innermost branch of the condition tree.
        List<Object> def = group("default");
        // The cooldown and one_time groups hold what runs while the event is blocked, so they go
        // to on_cooldown and on_limit.
        if (rawGroups.containsKey("cooldown")) {
            r.put("on_cooldown", group("cooldown"));
        }
        if (rawGroups.containsKey("one_time")) {
            r.put("on_limit", group("one_time"));
        }
        List<String> lines = ev.getStringList("conditions");
        List<String> plain = new ArrayList<>();
        int i = 0;
        // Leading condition lines without execute are plain AND conditions; the scan stops at the
        // first execute line, and that line and everything after it go to nest().
        while (i < lines.size() && !EXECUTE.matcher(lines.get(i)).matches()) {
            plain.add(convertCondition(lines.get(i++)));
        }
        if (!plain.isEmpty()) {
            r.put("conditions", plain);
        }
        // Example: conditions [A, "B execute g1", C] give conditions [A] and actions [{if B, then
        // g1, else [{if C, then default}]}]; with no execute line, actions is just default.
        r.put("actions", i < lines.size() ? nest(lines, i, def) : def);
        return r;
    }

    /** Convierte (lazy, con memo) el grupo {@code g}; los grupos llaman por nombre. */
    private List<Object> group(String g) {
        // Repeated references to a group return the same cached list instead of converting it
        // again.
        List<Object> cached = groupCache.get(g);
        if (cached != null) {
            return cached;
        }
        List<String> raw = rawGroups.get(g);
        // An unknown name returns an empty list without a note; callers that need a note (nest,
        // randomGroups) check rawGroups themselves.
        if (raw == null) {
            return List.of();
        }
        // add returns false when g is already being converted, meaning an execute_action_group
        // inside g leads back to g; a REVISAR placeholder stands in and counts toward review.
        if (!converting.add(g)) {
            // Llamada recursiva: se marca para revisión.
            note(event, "el grupo '" + g + "' se llama a sí mismo con execute_action_group");
            return List.of(review("grupo recursivo " + g));
        }
        // Converting may call group() again through execute_action_group in the actions, which is
        // why g is marked in converting before this call.
        List<Object> conv = convertActions(event, raw);
        converting.remove(g);
        groupCache.put(g, conv);
        return conv;
    }

    /** Anida las condiciones en if/then/else: las líneas con execute eligen su grupo. */
    private List<Object> nest(List<String> lines, int i, List<Object> def) {
        // Past the last line the default actions form the innermost branch.
        if (i >= lines.size()) {
            return def;
        }
        String line = lines.get(i);
        // An execute line becomes if/then/else, with the rest of the lines as the else branch; a
        // plain line becomes if/then with the rest nested inside then, so it ANDs with everything
        // after it.
        Matcher m = EXECUTE.matcher(line);
        Map<String, Object> node = new LinkedHashMap<>();
        if (m.matches()) {
            List<Object> group;
            // A missing group becomes a REVISAR placeholder in the then branch, so the rest of the
            // tree is still built.
            if (!rawGroups.containsKey(m.group(2))) {
                note(event, "el grupo '" + m.group(2) + "' no existe");
                group = List.of(review("grupo inexistente " + m.group(2)));
            } else if (m.group(4) == null) {
                group = group(m.group(2));
            } else {
                // Variables por grupo (separadas por ;): %page%=1. Son locales al grupo.
                List<Object> withVars = new ArrayList<>();
                for (String kv : m.group(4).split(";")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        String v = kv.substring(0, eq).replace("%", "").trim();
                        withVars.add("set: var." + v + " = " + operand(kv.substring(eq + 1).trim()));
                        // Names are lower-cased because var() compares them against the
                        // lower-cased placeholder name.
                        locals.add(v.toLowerCase(Locale.ROOT));
                    }
                }
                // A group with arguments is converted directly instead of through group(), so its
                // output includes the local names and is never cached or checked for self-calls.
                withVars.addAll(convertActions(event, rawGroups.get(m.group(2))));
                // locals only apply while this group's actions are converted.
                locals.clear();
                group = withVars;
            }
            // m.group(1) is the condition text before " execute", m.group(2) the group name, and
            // m.group(4) the argument text inside the braces.
            node.put("if", convertCondition(m.group(1)));
            node.put("then", group);
            node.put("else", nest(lines, i + 1, def));
        } else {
            node.put("if", convertCondition(line));
            node.put("then", nest(lines, i + 1, def));
        }
        return List.of(node);
    }

    /** {@code execute <grupo>} o, con argumentos, {@code execute <grupo>{var=valor;...}}. */
    private static final Pattern EXECUTE =
            Pattern.compile("^(.*?)\\s+execute\\s+(\\S+?)(\\{(.*)})?\\s*$", Pattern.CASE_INSENSITIVE);

    /** {@code %var%} de ConditionalEvents, incluidas las internas {@code %randomword_{...}%}. */
    private static final Pattern VAR = Pattern.compile("%([A-Za-z0-9_:{}.\\\\-]+)%");

    /**
     * Operators are tried in this array order and the first one found in the line wins, so in "a
     * contains b equals c" contains is chosen and "b equals c" becomes a quoted right operand.
     */
    private static final String[] OPS = {
            "!equalsIgnoreCase", "equalsIgnoreCase", "!startsWith", "startsWith",
            "!endsWith", "endsWith", "!contains", "contains", "!matches", "matches",
            "!equals", "equals", "==", "!=", ">=", "<=", ">", "<"};

    /**
     * Turns one ConditionalEvents condition line into an OmniEvents expression string.
     */
    public String convertCondition(String line) {
        String sep = null;
        // " or " is split before " and ", and each part is converted again, so "a and b or c"
        // becomes "a && b || c" and the and binds tighter.
        if (line.contains(" or ")) {
            sep = " or ";
        } else if (line.contains(" and ")) {
            sep = " and ";
        }
        if (sep != null) {
            List<String> parts = new ArrayList<>();
            for (String p : line.split(Pattern.quote(sep))) {
                parts.add(convertCondition(p));
            }
            return String.join(sep.equals(" or ") ? " || " : " && ", parts);
        }
        String t = line.trim();
        for (String op : OPS) {
            int at = indexOfOp(t, op);
            if (at < 0) {
                continue;
            }
            // Both sides go through operand(), so "%player% equals Steve" becomes "player.name ==
            // 'Steve'" and "%new_level% >= 10" becomes "new_level >= 10".
            String left = operand(t.substring(0, at).trim());
            String right = operand(t.substring(at + op.length()).trim());
            // Word operators map to symbols (equalsIgnoreCase becomes ~=); the symbolic ones and
            // startsWith, contains, matches and their negations are kept as written.
            return left + " " + switch (op) {
                case "equals" -> "==";
                case "!equals" -> "!=";
                case "equalsIgnoreCase" -> "~=";
                case "!equalsIgnoreCase" -> "!~=";
                default -> op;
            } + " " + right;
        }
        // A line without an operator is taken as a single value, e.g. "%is_sneaking%" becomes
        // "sneaking".
        return operand(t);
    }

    /**
     * Índice del operador entre espacios. Un operador sin {@code !} no coincide con su forma
     * negada ({@code contains} no encuentra {@code !contains}).
     */
    private static int indexOfOp(String t, String op) {
        // The operator must have a space on each side, so contains cannot match inside !contains
        // and > cannot match the start of >=.
        boolean word = Character.isLetter(op.charAt(op.length() - 1));
        for (int from = 0; ; ) {
            int i = t.indexOf(word ? " " + op + " " : " " + op + " ", from);
            if (i < 0) {
                return -1;
            }
            // The returned index is the operator's first character, one past the leading space
            // that was found.
            if (op.startsWith("!") || i + 1 >= t.length() || t.charAt(i + 1) != '!') {
                return i + 1;
            }
            from = i + 1;
        }
    }

    /**
     * Operando: un número pasa tal cual, {@code %var%} pasa a su expresión y un texto con
     * {@code %var%} intercaladas pasa a una concatenación de piezas.
     */
    String operand(String s) {
        // Whole numbers and decimals, including negative ones, pass unquoted so they compare as
        // numbers.
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return s;
        }
        Matcher m = VAR.matcher(s);
        // A value that is exactly one placeholder gives the bare expression with no parentheses.
        if (m.matches()) {
            return var(m.group(1));
        }
        List<String> pieces = new ArrayList<>();
        int last = 0;
        // reset() is needed because matches() above moved the matcher; find() then walks every
        // placeholder, e.g. "Hi %player%!" gives ('Hi ' + player.name + '!').
        m.reset();
        while (m.find()) {
            if (m.start() > last) {
                pieces.add(quote(s.substring(last, m.start())));
            }
            pieces.add(var(m.group(1)));
            last = m.end();
        }
        // The isEmpty check turns an empty value into '' instead of "()"; plain text with no
        // placeholders ends as a single quoted piece such as 'Steve'.
        if (last < s.length() || pieces.isEmpty()) {
            pieces.add(quote(s.substring(last)));
        }
        return pieces.size() == 1 ? pieces.get(0) : "(" + String.join(" + ", pieces) + ")";
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped so the added escape is not doubled
        // itself; it's becomes 'it\'s'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** {@code from_x}, {@code to_world}, ...: ubicaciones de origen y destino. */
    private static final Pattern FROM_TO = Pattern.compile("(from|to)_(x|y|z|yaw|pitch|world)");

    /**
     * Resolves one placeholder name in this order: the to: prefix, group-local arguments, known(),
     * then a placeholder fallback with a warning for prefixes that have no equivalent.
     */
    private String var(String v) {
        String k = v.toLowerCase(Locale.ROOT);
        if (k.startsWith("to:")) {
            // to:X: placeholder PAPI del jugador.
            String inner = k.substring(3);
            // to:X is read as a placeholder for the event player, except player and player_name,
            // which map straight to player.name; v.substring keeps the original case of X.
            return inner.equals("player") || inner.equals("player_name")
                    ? "player.name" : "papi('%" + v.substring(3) + "%', player)";
        }
        // Group arguments are checked before known(), so an argument named like a built-in
        // variable shadows it inside that group.
        if (locals.contains(k)) {
            return "var." + k;
        }
        String expr = known(k, v);
        if (expr == null) {
            for (String p : CE_ONLY) {
                // noted.add is false for a repeat, so each prefix warns once per event; break
                // stops at the first prefix that matches.
                if (k.startsWith(p) && noted.add(event + "|" + p)) {
                    note(event, "la variable %" + v + "% de ConditionalEvents no tiene equivalente directo"
                            + ": revisa la condición o la acción");
                    break;
                }
            }
            // Sin traducción: queda como placeholder PAPI.
            return inTarget ? "papi('%" + v + "%', source)" : "%" + v + "%";
        }
        // Con prefijo to_*, el jugador del evento es source.
        return inTarget ? expr.replaceAll("(?<![\\w.])player(?=\\.|\\b)", "source") : expr;
    }

    /** Variable de ConditionalEvents -> expresión de OmniEvents, o {@code null} si no se sabe. */
    private String known(String k, String v) {
        // Per-type overrides are checked first, then VARS, then the pattern families below; v
        // keeps the original case for parts that are copied into output.
        Map<String, String> byType = BY_TYPE.get(type);
        if (byType != null && byType.containsKey(k)) {
            return byType.get(k);
        }
        if (VARS.containsKey(k)) {
            return VARS.get(k);
        }
        // arg_N is 1-based and args is 0-based here: arg_1 becomes args[0].
        Matcher arg = Pattern.compile("arg_(\\d+)").matcher(k);
        if (arg.matches()) {
            return "args[" + (Integer.parseInt(arg.group(1)) - 1) + "]";
        }
        // target:X is a placeholder lookup for the target, keeping X's original case.
        if (k.startsWith("target:")) {
            return "papi('%" + v.substring(7) + "%', target)";
        }
        Matcher ft = FROM_TO.matcher(k);
        if (ft.matches()) {
            // from_x becomes from.x and to_world becomes to.world.name; to: with a colon was
            // already handled in var().
            return ft.group(1) + "." + (ft.group(2).equals("world") ? "world.name" : ft.group(2));
        }
        if (k.startsWith("randomword_")) {
            List<String> words = new ArrayList<>();
            // Words are taken from v to keep their case: randomword_Red-Blue becomes pick(['Red',
            // 'Blue']).
            for (String w : v.substring("randomword_".length()).split("-")) {
                words.add(quote(w));
            }
            return "pick([" + String.join(", ", words) + "])";
        }
        if (k.startsWith("is_number_")) {
            return "is_number(" + piece(v.substring("is_number_".length())) + ")";
        }
        if (k.startsWith("block_at_")) {
            // block_at_X_Y_Z_WORLD is reordered with the world first: block_at_10_64_{z}_my_world
            // becomes block_at('my_world', 10, 64, var-of-z).type, with underscores in the world
            // name kept because the last part takes the rest. Any other part count falls through
            // to the later checks.
            String[] p = underscores(v.substring("block_at_".length()));
            if (p.length == 4) {
                return "block_at(" + piece(p[3]) + ", " + piece(p[0]) + ", " + piece(p[1]) + ", "
                        + piece(p[2]) + ").type";
            }
        }
        // The constant comes from deselect, which convertEvent derived from the event's
        // conditions.
        if (k.equals("select_type") && type.equals("item_select")) {
            return deselect ? "'DESELECT'" : "'SELECT'";
        }
        if (k.startsWith("block_data_at_")) {
            String[] p = underscores(v.substring("block_data_at_".length()));
            if (p.length == 4) {
                return "block_at(" + piece(p[3]) + ", " + piece(p[0]) + ", " + piece(p[1]) + ", "
                        + piece(p[2]) + ").states";
            }
        }
        // is_nearby_{x}_{y}_{z}_{mundo}_{radio} (cada pieza puede ser {var}).
        if (k.startsWith("is_nearby_")) {
            // is_nearby_X_Y_Z_WORLD_R: underscores() leaves "WORLD_R" as the fourth part and
            // lastUnderscore splits off the radius, so is_nearby_0_64_0_world_5 becomes
            // near(player, location('world', 0, 64, 0), 5).
            String[] p = underscores(v.substring("is_nearby_".length()));
            int last = p.length == 4 ? lastUnderscore(p[3]) : -1;
            if (last > 0) {
                String world = p[3].substring(0, last);
                String r = p[3].substring(last + 1);
                return "near(player, location(" + piece(world) + ", " + piece(p[0]) + ", "
                        + piece(p[1]) + ", " + piece(p[2]) + "), " + piece(r) + ")";
            }
        }
        // {playerblock,block}_{below,above}_{n}: el bloque n posiciones más abajo o más arriba.
        Matcher rel = Pattern.compile("(playerblock|block)_(below|above)_(.+)").matcher(k);
        if (rel.matches()) {
            String root = rel.group(1).equals("playerblock") ? "player" : "block";
            String n = piece(v.substring(rel.start(3)));
            return "block_at(" + root + ".world, " + root + ".x, " + root + ".y "
                    + (rel.group(2).equals("below") ? "-" : "+") + " " + n + ", " + root + ".z).type";
        }
        // Checked after BY_TYPE and VARS, so the literal world_time_{player_world} entry wins over
        // this general form.
        if (k.startsWith("world_time_")) {
            return "world(" + piece(v.substring("world_time_".length())) + ").time";
        }
        Matcher sub = Pattern.compile("args_substring_(\\d+)-(\\d+)").matcher(k);
        if (sub.matches()) {
            // The start index is made 0-based and the end is kept: args_substring_2-4 becomes
            // join(slice(args, 1, 4), ' ').
            return "join(slice(args, " + (Integer.parseInt(sub.group(1)) - 1) + ", " + sub.group(2)
                    + "), ' ')";
        }
        if (k.startsWith("player_location_")) {
            String[] p = v.substring("player_location_".length()).split("_");
            // Needs exactly four parts with an axis letter first: player_location_y_0_2_0 becomes
            // relative(player, 0, 2, 0).y; this split ignores braces.
            if (p.length == 4 && p[0].matches("[xyzXYZ]")) {
                return "relative(player, " + piece(p[1]) + ", " + piece(p[2]) + ", " + piece(p[3])
                        + ")." + p[0].toLowerCase(Locale.ROOT);
            }
        }
        Matcher look = Pattern.compile("player_looking_(block|entity)_(.+)").matcher(k);
        if (look.matches()) {
            // player_looking_block_5 becomes looking_block(5).type.
            return "looking_" + look.group(1) + "(" + piece(v.substring(look.start(2))) + ").type";
        }
        // playerarmor_name_ is tested before playerarmor_, which would also match it:
        // playerarmor_name_helmet becomes player.helmet.name and playerarmor_helmet becomes
        // player.helmet.type.
        if (k.startsWith("playerarmor_name_")) {
            return "player." + k.substring("playerarmor_name_".length()) + ".name";
        }
        if (k.startsWith("playerarmor_")) {
            return "player." + k.substring("playerarmor_".length()) + ".type";
        }
        if (k.startsWith("offhand:")) {
            return item(k.substring("offhand:".length()), "offhand");
        }
        if (k.startsWith("cursor:")) {
            return item(k.substring("cursor:".length()), "cursor");
        }
        // Anything still unmatched is tried as an item variable on the held item, or on
        // previous_item for a deselect; null from item() makes var() fall back to a placeholder.
        return item(k, deselect ? "previous_item" : "item");
    }

    /** {@code item_lore_line_N} (desde 1) -> {@code lore[N-1]}. */
    private static final Pattern LORE_LINE = Pattern.compile("item_(?:color_format_)?lore_line_(\\d+)");

    // Variables de ítem sobre root (item, offhand, cursor, previous_item), o null si no se conocen.
    private static String item(String k, String root) {
        // Lore lines are 1-based: item_lore_line_2 becomes root.lore[1].
        Matcher line = LORE_LINE.matcher(k);
        if (line.matches()) {
            return root + ".lore[" + (Integer.parseInt(line.group(1)) - 1) + "]";
        }
        return switch (k) {
            case "item" -> root + ".type";
            case "item_name", "item_color_format_name" -> root + ".name";
            case "item_amount" -> root + ".amount";
            case "item_lore", "item_color_format_lore" -> root + ".lore";
            case "item_durability" -> root + ".durability";
            case "item_custom_model_data" -> root + ".model";
            default -> null;
        };
    }

    /** Último {@code _} fuera de llaves: separa un valor con guiones bajos del radio/rango final. */
    private static int lastUnderscore(String s) {
        int depth = 0;
        int at = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == '_' && depth == 0) {
                at = i;
            }
        }
        return at;
    }

    /** Parte en hasta cuatro piezas por {@code _} fuera de llaves; la última se queda el resto. */
    private static String[] underscores(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length() && out.size() < 3; i++) {
            char c = s.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == '_' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out.toArray(String[]::new);
    }

    /** Pieza de un valor compuesto: {@code {var}}, número o texto. */
    private String piece(String s) {
        // text() escapes braces before matching placeholders, so they are unescaped here before
        // looking for a {var} piece.
        String t = s.replace("\\{", "{").replace("\\}", "}");
        if (t.startsWith("{") && t.endsWith("}")) {
            // A braced piece is a variable name: {x} becomes location.block_x; a number stays bare
            // and other text is quoted, so world becomes 'world'.
            return var(t.substring(1, t.length() - 1));
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return t;
        }
        return quote(t);
    }

    /** Expande {@code %var%} anidadas y escapa las {@code {}} literales para un texto de salida. */
    String text(String s) {
        // Literal braces are escaped first so OmniEvents does not read them as interpolation; VAR
        // allows backslashes in names, so escaped braces inside a placeholder still match and are
        // restored before var().
        Matcher m = VAR.matcher(s.replace("{", "\\{").replace("}", "\\}"));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String expr = var(m.group(1).replace("\\{", "{").replace("\\}", "}"));
            // Las no traducidas quedan como %placeholder%; el resto se interpola con {}.
            m.appendReplacement(sb, Matcher.quoteReplacement(expr.startsWith("%") ? expr : "{" + expr + "}"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    List<Object> convertActions(String event, List<String> lines) {
        List<Object> out = new ArrayList<>();
        for (String line : lines) {
            Object a = convertAction(event, line);
            if (a instanceof List<?> many) {
                out.addAll((List<Object>) many);
            } else if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    /** Prefijo {@code to_...} con su acción: cada acción lleva su destino. */
    private static final Pattern PREFIX =
            Pattern.compile("^(to_all|to_target|to_world: *[^:]+|to_player: *[^:]+|to_range: *[^:]+|to_condition: *[^:]+):\\s*(.*)$");

    @SuppressWarnings("unchecked")
    private Object convertAction(String event, String line) {
        String t = line.trim();
        Map<String, Object> target = null;
        Matcher pre = PREFIX.matcher(t);
        if (pre.matches()) {
            target = target(event, pre.group(1));
            // An unknown to_* kind or missing to_condition group turns the whole line into a
            // REVISAR placeholder.
            if (target == null) {
                return review(line);
            }
            t = pre.group(2);
        }
        // Set before action() so var() rewrites player to source for this line only; the finally
        // block clears it even if conversion throws.
        inTarget = target != null;
        try {
            Object res = action(event, t);
            if (res == null) {
                return review(line);
            }
            if (target == null) {
                return res;
            }
            Map<String, Object> node = new LinkedHashMap<>();
            // A string action "key: value" becomes {key: value, to: ...} with surrounding double
            // quotes removed, so "to_all: message: Hi" becomes {message: Hi, to: all}; an action
            // with no colon such as close_inventory maps to a null value.
            if (res instanceof String s) {
                int c = s.indexOf(':');
                String val = c < 0 ? null : s.substring(c + 1).trim();
                if (val != null && val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
                node.put(c < 0 ? s : s.substring(0, c).trim(), val);
            } else if (res instanceof Map<?, ?> m) {
                // Claves de la acción junto al to: (summon -> summon:).
                m.forEach((k, v) -> node.put(String.valueOf(k), v));
            } else {
                return review(line);
            }
            // Destination keys go in after the action's own keys, so to and where win over an
            // action key with the same name.
            node.putAll(target);
            return node;
        } finally {
            inTarget = false;
        }
    }

    /** Destino de un prefijo {@code to_*} -> {@code to:}/{@code where:}. */
    private Map<String, Object> target(String event, String prefix) {
        // The prefix keeps its parameter after the first colon: "to_world: world_nether" gives
        // kind to_world and param world_nether.
        int c = prefix.indexOf(':');
        String kind = c < 0 ? prefix : prefix.substring(0, c).trim();
        String param = c < 0 ? "" : prefix.substring(c + 1).trim();
        Map<String, Object> t = new LinkedHashMap<>();
        switch (kind) {
            case "to_all" -> t.put("to", "all");
            case "to_target" -> t.put("to", "target");
            case "to_world" -> t.put("to", "world:" + text(param));
            case "to_player" -> t.put("to", "player:" + text(param));
            case "to_range" -> {
                // to_range is "radius;include_self;entities": "10;false;true" gives to nearby:10
                // with where player != source, while a bare "10" gives radius:10.
                String[] p = param.split(";");
                boolean entities = p.length > 2 && p[2].trim().equalsIgnoreCase("true");
                t.put("to", (entities ? "nearby:" : "radius:") + p[0].trim());
                // Segundo campo false: excluye al jugador de origen.
                if (p.length > 1 && p[1].trim().equalsIgnoreCase("false")) {
                    t.put("where", "player != source");
                }
            }
            case "to_condition" -> {
                // Las condiciones del grupo de Config.to_condition_groups se unen con &&.
                List<String> conds = conditionGroups.get(param);
                if (conds == null) {
                    note(event, "to_condition: el grupo '" + param + "' no está en Config.to_condition_groups");
                    return null;
                }
                List<String> parts = new ArrayList<>();
                for (String cond : conds) {
                    parts.add("(" + convertCondition(cond) + ")");
                }
                t.put("to", "all");
                t.put("where", parts.isEmpty() ? "true" : String.join(" && ", parts));
            }
            default -> {
                return null;
            }
        }
        return t;
    }

    private Object action(String event, String t) {
        // The action name is the text before the first colon, lower-cased; v is the trimmed rest
        // and p splits it on ';', always yielding at least one element.
        int c = t.indexOf(':');
        String type = (c < 0 ? t : t.substring(0, c)).trim().toLowerCase(Locale.ROOT);
        String v = c < 0 ? "" : t.substring(c + 1).trim();
        String[] p = v.split(";");
        return switch (type) {
            case "message", "mini_message" -> "message: " + text(v);
            case "centered_message" -> "centered_message: " + text(v);
            case "json_message" -> json(event, v);
            case "console_message" -> "console_message: " + text(v);
            case "console_command" -> "console: " + text(v);
            case "player_command" -> "command: " + text(v);
            case "player_send_chat" -> "chat: " + text(v);
            case "kick", "send_to_server", "teleport", "gamemode", "damage", "heal",
                 "freeze", "set_damage", "set_death_message" -> type + ": " + text(v);
            // A second field is passed on after the text only when it is not blank.
            case "actionbar" -> "actionbar: " + text(p[0])
                    + (p.length > 1 && !p[1].isBlank() ? ";" + p[1].trim() : "");
            // With five or more fields the first three move behind the two texts:
            // "20;40;20;Hi;Sub" becomes "title: Hi;Sub;20;40;20"; fewer fields pass through text()
            // whole.
            case "title" -> p.length >= 5
                    ? "title: " + text(p[3]) + ";" + text(p[4]) + ";" + p[0] + ";" + p[1] + ";" + p[2]
                    : "title: " + text(v);
            case "playsound", "playsound_resource_pack" -> {
                // Sonido de resource pack sin namespace: se le añade minecraft:.
                String sound = text(p[0].trim());
                if (type.equals("playsound_resource_pack") && !sound.contains(":") && !sound.contains(".")) {
                    sound = "minecraft:" + sound;
                }
                // The second and third fields are kept only as a pair, so "X;1" drops the 1; a
                // fourth field is a location, which needs the map form below.
                String s = sound + (p.length > 2 ? ";" + p[1] + ";" + p[2] : "");
                if (p.length <= 3) {
                    yield "sound: " + s;
                }
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("sound", s);
                node.put("location", location(p[3].trim()));
                yield node;
            }
            case "stopsound", "stopsound_resource_pack" -> "stop_sound: " + v;
            case "remove_item_slot" -> "remove_item_slot: " + text(v);
            case "tab_complete" -> "tab_complete: " + text(v);
            case "set_item" -> item(event, "set_caught_item", v);
            case "cancel_event" -> "cancel: " + v;
            // The duration is converted from ticks: "SPEED;200;2" gives effect SPEED with 200
            // passed through seconds(), and a missing duration or level defaults to 10 and 1.
            case "give_potion_effect" -> "effect: " + p[0] + ";"
                    + (p.length > 1 ? seconds(p[1]) : "10") + ";" + (p.length > 2 ? p[2] : "1")
                    + (p.length > 3 ? ";" + p[3] : "") + (p.length > 4 ? ";" + p[4] : "");
            case "remove_potion_effect" -> "remove_effect: " + v;
            case "set_on_fire" -> "fire: " + v;
            case "set_food_level" -> "set_food: " + v;
            case "close_inventory", "clear_inventory" -> type;
            // wait is in seconds and wait_ticks in ticks, so the unit suffix differs.
            case "wait" -> "delay: " + v + "s";
            case "wait_ticks" -> "delay: " + v + "t";
            case "keep_items" -> {
                // items y xp se conservan como modo; cualquier otro valor guarda todo.
                String mode = v.trim().toLowerCase(Locale.ROOT);
                yield !mode.equals("items") && !mode.equals("xp") ? "keep_inventory"
                        : "keep_inventory: " + mode;
            }
            case "cancel_drop" -> "cancel_drops: " + v;
            case "set_event_xp" -> "set_event: exp_to_drop = " + v;
            case "hide_join_message" -> "set_join_message: none";
            case "hide_leave_message" -> "set_quit_message: none";
            case "prevent_join" -> "deny_join: " + text(v);
            case "lightning_strike" -> "lightning: " + text(v);
            case "remove_item" -> {
                // Solo se traducen los filtros name: y lorecontains:; cualquier otro pide revisión.
                StringBuilder sb = new StringBuilder("remove_item: " + p[0] + ";"
                        + (p.length > 1 ? p[1] : "1"));
                for (int i = 2; i < p.length; i++) {
                    String f = p[i].trim();
                    String low = f.toLowerCase(Locale.ROOT);
                    if (low.startsWith("name:") || low.startsWith("lorecontains:")) {
                        sb.append(';').append(text(f));
                    } else if (low.startsWith("datavalue:")) {
                        note(event, "remove_item con datavalue: es de las versiones viejas (1.12); OmniEvents filtra por name: y lorecontains:");
                        // Any unsupported filter drops the whole action, which convertAction turns
                        // into a REVISAR line.
                        yield null;
                    } else if (!f.isEmpty()) {
                        note(event, "remove_item: filtro desconocido '" + f + "'");
                        yield null;
                    }
                }
                yield sb.toString();
            }
            case "throw_directional" -> "launch: " + v;
            case "throw_coordinate" -> "velocity: " + v;
            case "firework" -> firework(event, v);
            case "execute_action_group" -> randomGroups(event, v);
            case "call_event" -> {
                // call_event: evento;var=valor;... -> call: evento; var='valor'; ...
                StringBuilder sb = new StringBuilder("call: " + p[0]);
                for (int i = 1; i < p.length; i++) {
                    if (p[i].trim().equalsIgnoreCase("already_stored")) {
                        note(event, "call_event con already_stored: las var.<nombre> de la regla no pasan solas; agrégalas como argumentos");
                        continue;
                    }
                    int eq = p[i].indexOf('=');
                    if (eq > 0) {
                        sb.append("; ").append(p[i].substring(0, eq).replace("%", "").trim())
                                .append("=").append(quote(p[i].substring(eq + 1)));
                    }
                }
                yield sb.toString();
            }
            case "particle" -> particle(event, v);
            case "summon" -> summon(event, v);
            case "give_item", "drop_item" -> item(event, type, v);
            case "set_block" -> setBlock(event, v);
            // Every unsupported action gets a specific or generic note and yields null, which
            // becomes a REVISAR line.
            default -> {
                switch (type) {
                    case "player_command_as_op" ->
                            note(event, "player_command_as_op no existe en OmniEvents por seguridad (ver plan 001 STRIDE)");
                    case "discordsrv_embed" ->
                            note(event, "discordsrv_embed: OmniEvents aún no se integra con DiscordSRV");
                    case "vector" ->
                            note(event, "vector (sin documentar en ConditionalEvents): usa velocity: x;y;z o launch");
                    default -> note(event, "acción desconocida '" + type + "'");
                }
                yield null;
            }
        };
    }

    /** JSON de texto: las {@code %var%} pasan a {@code {expr}} y se comprueba que parsea. */
    private Object json(String event, String v) {
        // The text is parsed with Adventure's Gson serializer only to check it; placeholders are
        // replaced in the raw text afterward.
        try {
            GsonComponentSerializer.gson().deserialize(v);
        } catch (RuntimeException e) {
            note(event, "json_message con JSON inválido: " + e.getMessage());
            return null;
        }
        Matcher m = VAR.matcher(v);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String expr = var(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(expr.startsWith("%") ? expr : "{" + expr + "}"));
        }
        m.appendTail(sb);
        // Returned as a map so convertAction copies the key and JSON as they are rather than
        // cutting the string at its first colon.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("json_message", sb.toString());
        return node;
    }

    /** Colapsa los espacios repetidos entre pares. */
    private Object firework(String event, String v) {
        // Runs of whitespace collapse to single spaces before placeholders are expanded.
        return "firework: " + text(String.join(" ", v.trim().split("\\s+")));
    }

    /** execute_action_group: grupo:peso;... -> random por peso. */
    private Object randomGroups(String event, String v) {
        // "g1:3;g2" becomes random [{weight 3, do g1}, {weight 1, do g2}]; blank parts are
        // skipped, and one unknown group drops the whole action.
        List<Object> branches = new ArrayList<>();
        for (String part : v.split(";")) {
            String[] gw = part.trim().split(":");
            if (gw[0].isEmpty()) {
                continue;
            }
            if (!rawGroups.containsKey(gw[0])) {
                note(event, "execute_action_group: el grupo '" + gw[0] + "' no existe");
                return null;
            }
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("weight", gw.length > 1 ? num(gw[1]) : 1);
            // group() is used so the branch shares the cache, the no_cooldown marking and the
            // self-call guard.
            b.put("do", group(gw[0]));
            branches.add(b);
        }
        if (branches.isEmpty()) {
            return null;
        }
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("random", branches);
        return node;
    }

    /** Peso entero, o el texto tal cual si no es un número. */
    private static Object num(String s) {
        // A non-numeric weight such as a placeholder is kept as trimmed text.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return s.trim();
        }
    }

    /**
     * Partícula: {@code effect:REDSTONE;r;g;b} da color y REDSTONE pasa a DUST.
     */
    private Object particle(String event, String v) {
        // Example: "effect:REDSTONE;255;0;0 amount:5" becomes "particle:
        // DUST;5;0.3;0.3;0.3;0;255;0;0".
        Map<String, String> kv = spaced(v);
        if (!kv.containsKey("effect")) {
            return null;
        }
        String[] eff = kv.get("effect").split(";");
        String name = eff[0].equalsIgnoreCase("REDSTONE") ? "DUST" : eff[0];
        String[] off = kv.getOrDefault("offset", "").split(";");
        // Only an offset with exactly three fields is used; when speed or a colour is present
        // without one, 0.3 on each axis is filled in, because those values come after the offset.
        boolean hasOff = off.length == 3;
        StringBuilder sb = new StringBuilder(
                "particle: " + name + ";" + kv.getOrDefault("amount", "10"));
        if (hasOff || kv.containsKey("speed") || eff.length == 4) {
            sb.append(';').append(hasOff ? off[0] + ";" + off[1] + ";" + off[2] : "0.3;0.3;0.3");
            sb.append(';').append(kv.getOrDefault("speed", "0"));
            if (eff.length == 4) {
                sb.append(';').append(eff[1]).append(';').append(eff[2]).append(';').append(eff[3]);
            }
        }
        // Without location, force or for_player the compact string is enough; otherwise a map is
        // built holding the same fields without the "particle: " prefix.
        if (!kv.containsKey("location") && !kv.containsKey("force") && !kv.containsKey("for_player")) {
            return text(sb.toString());
        }
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("particle", text(sb.substring("particle: ".length())));
        if (kv.containsKey("location")) {
            node.put("location", location(kv.get("location")));
        }
        if (kv.containsKey("force")) {
            node.put("force", Boolean.parseBoolean(kv.get("force")));
        }
        if (kv.containsKey("for_player")) {
            node.put("for_player", Boolean.parseBoolean(kv.get("for_player")));
        }
        return node;
    }

    /** {@code key:valor} separados por espacios (sintaxis de particle). */
    private static Map<String, String> spaced(String v) {
        // Tokens are split on whitespace and then at the first colon, so values may hold more
        // colons but no spaces; keys are lower-cased and a later duplicate wins.
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : v.trim().split("\\s+")) {
            int c = part.indexOf(':');
            if (c > 0) {
                m.put(part.substring(0, c).trim().toLowerCase(Locale.ROOT), part.substring(c + 1).trim());
            }
        }
        return m;
    }

    /**
     * summon: {@code entity:}, {@code location:}, {@code custom_name:} y demás propiedades.
     * Con solo entidad y ubicación queda en la forma compacta; si no, en un mapa.
     */
    @SuppressWarnings("unchecked")
    private Object summon(String event, String v) {
        // summon fields are separated by ';', unlike particle, which uses spaces.
        Map<String, String> kv = keyValues(v);
        if (!kv.containsKey("entity")) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entity", kv.get("entity"));
        for (Map.Entry<String, String> e : kv.entrySet()) {
            switch (e.getKey()) {
                case "entity" -> {}
                case "location" -> m.put("location", location(e.getValue()));
                case "custom_name" -> m.put("name", text(e.getValue()));
                case "health", "amount", "scale" -> m.put(e.getKey(), text(e.getValue()));
                case "equipment", "hand_equipment" -> m.put(e.getKey(), e.getValue());
                // An unknown key adds a note and is left out, but the summon is still converted.
                default -> note(event, "summon: " + e.getKey()
                        + " no se conoce en ConditionalEvents 4.65.1");
            }
        }
        // Solo entidad y ubicación: forma compacta.
        if (m.size() == 1 || (m.size() == 2 && m.containsKey("location"))) {
            return "summon: " + kv.get("entity") + (m.containsKey("location") ? ";" + m.get("location") : "");
        }
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("summon", m);
        return node;
    }

    /**
     * Ubicación al orden {@code mundo;x;y;z} de OmniEvents. ConditionalEvents escribe
     * {@code x,y,z,mundo} o {@code mundo,x,y,z}.
     */
    private String location(String ce) {
        // A value without exactly four fields, such as a single placeholder, only has commas
        // turned into semicolons.
        String[] p = ce.split("[,;]");
        if (p.length != 4) {
            return text(ce.replace(",", ";"));
        }
        // A first field that is a number, a ~ relative value or a %placeholder% means coordinates
        // come first, so "10,64,-5,world" becomes "world;10;64;-5"; otherwise the world is already
        // first and spaces are removed.
        if (!(p[0].trim().matches("-?\\d+(\\.\\d+)?") || p[0].trim().startsWith("~")
                || p[0].trim().startsWith("%"))) {
            // Empieza por el mundo: se deja en ese orden.
            return text(String.join(";", p).replace(" ", ""));
        }
        return text(p[3].trim() + ";" + p[0].trim() + ";" + p[1].trim() + ";" + p[2].trim());
    }

    /** give_item/drop_item/set_item: {@code id:} o {@code saved_item:} con sus propiedades. */
    private Object item(String event, String type, String v) {
        Map<String, String> kv = keyValues(v);
        Map<String, Object> item = new LinkedHashMap<>();
        // saved_item wins over id; with neither there is no item, and convertAction emits a
        // REVISAR line.
        if (kv.containsKey("saved_item")) {
            item.put("saved", kv.get("saved_item"));
        } else if (kv.containsKey("id")) {
            item.put("material", kv.get("id"));
        } else {
            return null;
        }
        if (kv.containsKey("amount")) {
            item.put("amount", text(kv.get("amount")));
        }
        if (kv.containsKey("name")) {
            item.put("name", text(kv.get("name")));
        }
        if (kv.containsKey("lore")) {
            List<String> lore = new ArrayList<>();
            // Lore lines are separated by |, and each one gets placeholder expansion.
            for (String l : kv.get("lore").split("\\|")) {
                lore.add(text(l));
            }
            item.put("lore", lore);
        }
        if (kv.containsKey("enchants")) {
            List<String> ench = new ArrayList<>();
            for (String e : kv.get("enchants").split("\\|")) {
                // Enchantments change - to :, so SHARPNESS-2 becomes SHARPNESS:2.
                ench.add(e.trim().replace('-', ':'));
            }
            item.put("enchants", ench);
        }
        if (kv.containsKey("custom_model_data")) {
            item.put("model", text(kv.get("custom_model_data")));
        }
        if (kv.containsKey("flags")) {
            List<String> flags = new ArrayList<>();
            for (String f : kv.get("flags").split("[,|]")) {
                if (!f.isBlank()) {
                    flags.add(f.trim().toUpperCase(Locale.ROOT));
                }
            }
            item.put("flags", flags);
        }
        for (String k : List.of("durability", "item_model", "skull_owner", "skull_texture")) {
            if (kv.containsKey(k)) {
                item.put(k, text(kv.get(k)));
            }
        }
        // Solo give_item admite slot y slot_replace.
        if (type.equals("give_item") && kv.containsKey("slot")) {
            item.put("slot", kv.get("slot").toUpperCase(Locale.ROOT));
        }
        if (type.equals("give_item") && kv.containsKey("slot_replace")) {
            item.put("slot_replace", Boolean.parseBoolean(kv.get("slot_replace")));
        }
        // location is listed as known because only drop_item uses it; for give_item and set_item
        // it is ignored without a note.
        Set<String> known = Set.of("id", "saved_item", "amount", "name", "lore", "enchants",
                "custom_model_data", "location", "flags", "durability", "item_model",
                "skull_owner", "skull_texture", "slot", "slot_replace");
        for (String k : kv.keySet()) {
            // Unknown keys, and slot keys on anything but give_item, add a note but the item is
            // still produced without them.
            if (!known.contains(k) || (k.startsWith("slot") && !type.equals("give_item"))) {
                note(event, type + ": " + k + (k.startsWith("custom_model_component_data")
                        ? " (componentes de 1.21.4) aún no se soporta; queda model"
                        : " no se soporta aquí") + " (el ítem se da sin esa propiedad)");
            }
        }
        // The action name becomes the single key, e.g. {give_item: {material: ..., amount: ...}},
        // with location added next to it only for drop_item.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put(type, item);
        if (type.equals("drop_item") && kv.containsKey("location")) {
            node.put("location", location(kv.get("location")));
        }
        return node;
    }

    /** set_block: {@code id:}, {@code location:} y {@code block_data:} opcional. */
    private Object setBlock(String event, String v) {
        Map<String, String> kv = keyValues(v);
        if (!kv.containsKey("id") || !kv.containsKey("location")) {
            return null;
        }
        // Extra keys only add a note; the block is still set from id, location and block_data.
        for (String k : kv.keySet()) {
            if (!k.equals("id") && !k.equals("location") && !k.equals("block_data")) {
                note(event, "set_block: " + k + " aún no se soporta");
            }
        }
        // block_data se une al id como estados entre corchetes.
        String id = kv.get("id");
        String data = kv.get("block_data");
        // "[age=3]" is appended to the id, "age=3" is wrapped in brackets, and data holding a
        // bracket elsewhere, such as "wheat[age=3]", replaces the id entirely.
        if (data != null && !data.isBlank()) {
            data = data.trim();
            if (data.contains("[")) {
                id = data.startsWith("[") ? id + data : data;
            } else {
                id = id + "[" + data + "]";
            }
        }
        return "set_block: " + location(kv.get("location")) + ";" + text(id);
    }

    /** Ticks de ConditionalEvents -> segundos; un valor negativo queda en -1. */
    private static String seconds(String ticks) {
        try {
            int t = Integer.parseInt(ticks.trim());
            // There are 20 ticks per second, so 200 becomes 10 as formatted by
            // Values.formatNumber; any negative value becomes -1, and text that is not a number is
            // returned unchanged.
            return t < 0 ? "-1" : Values.formatNumber(t / 20.0D);
        } catch (NumberFormatException e) {
            return ticks;
        }
    }

    /** {@code a:valor;b:valor;...} separados por punto y coma. */
    private static Map<String, String> keyValues(String v) {
        Map<String, String> m = new LinkedHashMap<>();
        // Fields split on ';' and then at the first colon, so values may hold colons (such as a
        // location) but not semicolons; keys are lower-cased.
        for (String part : v.split(";")) {
            int c = part.indexOf(':');
            if (c > 0) {
                m.put(part.substring(0, c).trim().toLowerCase(Locale.ROOT), part.substring(c + 1).trim());
            }
        }
        return m;
    }

    private String review(String original) {
        // Every placeholder counts toward the report's review total, and braces in the source line
        // are escaped so the log text is not read as interpolation.
        review++;
        return "log: REVISAR (ConditionalEvents) " + original.replace("{", "\\{").replace("}", "\\}");
    }

    private void note(String event, String msg) {
        // Notes are prefixed with the event name so the report shows where each warning came from.
        notes.add(event + ": " + msg);
    }
}
