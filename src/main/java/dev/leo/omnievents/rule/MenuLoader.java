/*
 * Turns a config entry whose content sits under menu: into a Menu. It rejects stray keys and reads
 * rows, title, fill and bedrock options, then builds synthetic sections for a menu_open rule and a
 * menu_close rule and compiles them through the shared RuleLoader. It builds each item the same
 * way, with one menu_click rule per click key. Expressions compiled in the menu and item blocks
 * are collected between Expression.startCollecting and stopCollecting and checked against the
 * menu_open trigger. Problems are gathered rather than thrown, and any error recorded since a
 * method's starting mark makes it return null.
 */
package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionParser;
import dev.leo.omnievents.action.ItemSpec;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.menu.Menu;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.trigger.TriggerType;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** Las entradas con {@code menu:}: parseo del menú y generación de sus reglas {@code menu_open} y
 *  {@code menu_close}. */
final class MenuLoader {

    /**
     * Shared RuleLoader, which supplies the triggers, actions, rule parsing, root validation and
     * the compilingMenu flag used below.
     */
    private final RuleLoader loader;

    MenuLoader(RuleLoader loader) {
        this.loader = loader;
    }

    /** Una entrada con {@code menu:}. Todo va dentro de {@code menu:}; las claves de regla del menú
     *  se compilan como su regla {@code menu_open}. */
    Menu parse(String name, String file, Pack pack, Map<String, Object> raw, Problems problems) {
        // Count of problems recorded before this entry, so the final hasErrorsSince check looks
        // only at errors added by this menu.
        int mark = problems.size();
        // Every top-level key outside ENTRY_KEYS is an error; trigger and type get their own
        // message, since a menu is opened by the open_menu action.
        for (String k : raw.keySet()) {
            if (ENTRY_KEYS.contains(k)) continue;
            if (k.equals("trigger") || k.equals("type"))
                problems.error(name + "." + k, "un menú no lleva trigger: se abre con la acción open_menu: " + name);
            else problems.error(name + "." + k, "en una entrada con menu: va todo dentro de menu (" + k + " va en menu." + k + "?)");
        }
        Object menuRaw = raw.get("menu");
        // A missing or non-map menu value ends parsing at once, because every later step reads
        // from it.
        if (!(menuRaw instanceof Map<?, ?> m0)) {
            problems.error(name + ".menu", "menu es un mapa con title, rows e items");
            return null;
        }
        // Keys become strings and nested ConfigurationSections become plain values, so later
        // lookups and instanceof checks work on one shape.
        Map<String, Object> m = strings(m0);
        String base = name + ".menu";
        for (String k : m.keySet()) if (!RuleOptions.MENU_KEYS.containsKey(k))
            problems.error(base + "." + k, "clave desconocida del menú" + Suggest.hint(k, RuleOptions.MENU_KEYS.keySet()));

        // Defaults to 3 rows when rows is absent; it also stays 3 after a bad value, so slot
        // checks still run against 27 slots.
        int rows = 3;
        if (m.get("rows") != null) {
            Double r = Values.toNumberOrNull(m.get("rows"));
            // Only whole numbers from 1 to 6 pass: 2.5 fails the floor test and 7 fails the range.
            if (r == null || r != Math.floor(r) || r < 1 || r > 6)
                problems.error(base + ".rows", "rows va de 1 a 6 (filas de 9 casillas)");
            else rows = r.intValue();
        }

        // Las expresiones del título y del bedrock se validan contra el disparador menu_open.
        TriggerType openTrigger = loader.triggers().get("menu_open");
        // Collection is closed in the finally block on every path, including when title
        // compilation throws.
        Expression.startCollecting();
        Template title;
        ItemSpec fill = null;
        Template bedrockContent = null;
        boolean bedrockMenu = true;
        try {
            // A missing title compiles as an empty template. If any compile in this try throws,
            // the catch reports it at .title, the remaining fill and bedrock steps are skipped,
            // and title falls back to empty.
            title = Template.compile(m.get("title") == null ? "" : Values.str(m.get("title")));
            if (m.get("fill") != null) {
                String fillMat = Values.str(m.get("fill")).trim();
                // The fill material is checked first, and unknown names get a suggestion drawn
                // from non-legacy materials. A valid one becomes an item with a single-space name.
                if (org.bukkit.Material.matchMaterial(fillMat) == null)
                    problems.error(base + ".fill", "material desconocido '" + fillMat + "'" + Suggest.hint(fillMat, materials()));
                else fill = ItemSpec.parse(Map.of("material", fillMat, "name", " "), base + ".fill", loader.actions().plugin());
            }
            if (m.get("bedrock") != null) {
                if (m.get("bedrock") instanceof Map<?, ?> bm) {
                    Map<String, Object> bz = strings(bm);
                    for (String k : bz.keySet()) if (!RuleOptions.MENU_BEDROCK_KEYS.containsKey(k))
                        problems.error(base + ".bedrock." + k, "clave desconocida" + Suggest.hint(k, RuleOptions.MENU_BEDROCK_KEYS.keySet()));
                    // A bad content template is caught here, so enabled is still read.
                    if (bz.get("content") != null) try {
                        bedrockContent = Template.compile(Values.str(bz.get("content")));
                    } catch (ExprException e) { problems.error(base + ".bedrock.content", e.getMessage()); }
                    if (bz.get("enabled") != null) {
                        // Only a real Boolean is accepted, so a quoted "true" is rejected.
                        if (bz.get("enabled") instanceof Boolean e) bedrockMenu = e;
                        else problems.error(base + ".bedrock.enabled", "va true o false");
                    }
                } else problems.error(base + ".bedrock", "bedrock es un mapa con content y enabled");
            }
        } catch (ExprException e) {
            problems.error(base + ".title", e.getMessage());
            title = Template.compile("");
        } finally {
            // The expressions gathered since startCollecting go to validateRoots with the
            // menu_open trigger. stopCollecting runs here as the last argument.
            loader.validateRoots(base, openTrigger, new ActionParser(loader.actions(), problems),
                    Expression.stopCollecting(), problems);
        }
        // The open section gets trigger menu_open plus any OPEN_KEYS present. The close section
        // gets only on_close.
        Map<String, Object> openRaw = new LinkedHashMap<>(), closeRaw = new LinkedHashMap<>();
        openRaw.put("trigger", "menu_open");
        for (String k : OPEN_KEYS) if (m.containsKey(k)) openRaw.put(k, m.get(k));
        closeRaw.put("trigger", "menu_close");
        if (m.containsKey("on_close")) closeRaw.put("on_close", m.get("on_close"));
        ConfigurationSection openSection = RuleLoader.section(openRaw), closeSection = RuleLoader.section(closeRaw);
        Rule open, close;
        // The flag is on only while both rules are parsed. The finally resets it even if parse
        // throws.
        loader.compilingMenu = true;
        try {
            open = loader.parse(base, file, openSection, problems, pack);
            close = loader.parse(base + ".on_close", file, closeSection, problems, pack);
        } finally { loader.compilingMenu = false; }

        // Los items, cada uno con su regla de clic.
        List<Menu.Item> items = new ArrayList<>();
        Object itemsRaw = m.get("items");
        // Having no items is only a warning, and the menu can still be built.
        if (itemsRaw == null) { problems.warn(base, "el menú no tiene items"); }
        else if (itemsRaw instanceof Map<?, ?> itemsMap) {
            // Una casilla ya ocupada por un ítem sin 'view' tapa a los ítems que vengan después en ella.
            Map<Integer, String> noView = new HashMap<>();
            for (Map.Entry<?, ?> e : itemsMap.entrySet()) {
                String key = String.valueOf(e.getKey());
                Menu.Item item = item(key, e.getValue(), base + ".items." + key, rows, file, pack, problems);
                if (item == null) continue;
                for (int s : item.slots()) {
                    String prev = noView.get(s);
                    if (prev == null) { if (item.view() == null) noView.put(s, key); }
                    else problems.warn(base + ".items." + key, "la casilla " + s + " ya la ocupa " + prev
                            + " sin view: este ítem nunca se ve ahí (pon view en " + prev + " o cambia la casilla)");
                }
                // Items that drew a warning are still kept.
                items.add(item);
            }
        } else problems.error(base + ".items", "items es un mapa nombre → ítem (slot, item, click…)");

        // Any error since the mark, or a rule that failed to compile, drops the whole menu.
        if (problems.hasErrorsSince(mark) || open == null || close == null) return null;
        return new Menu(name, file, pack == null ? null : pack.name, title, rows, fill, open, close,
                bedrockMenu, bedrockContent, items);
    }

    /** Un ítem del menú ({@code menu.items.<nombre>}): su visual y sus reglas de clic. */
    private Menu.Item item(String key, Object raw, String path, int rows, String file, Pack pack, Problems problems) {
        // A non-map item is reported before this item's mark is taken, but it still counts in the
        // menu's own mark check.
        if (!(raw instanceof Map<?, ?> m0)) { problems.error(path, "cada ítem es un mapa con slot, item y sus clics"); return null; }
        int mark = problems.size();
        Map<String, Object> m = strings(m0);
        // Formato en línea: sin clave item, las claves del ítem (material:, id:, saved:…) van al
        // mismo nivel que slot.
        boolean sugar = !m.containsKey("item") && (m.containsKey("material") || m.containsKey("id")
                || m.containsKey("saved"));
        for (String k : m.keySet()) if (!RuleOptions.MENU_ITEM_KEYS.containsKey(k)
                && !(sugar && INLINE_ITEM_KEYS.contains(k)))
            problems.error(path + "." + k, "clave desconocida del ítem"
                    + Suggest.hint(k, sugarKeys()));

        // slot wins over slots when both are given, and the error path names whichever key was
        // used.
        List<Integer> slots = slots(m.containsKey("slot") ? m.get("slot") : m.get("slots"),
                path + (m.containsKey("slot") ? ".slot" : ".slots"), rows, problems);
        Object itemRaw = sugar ? itemMap(m) : m.get("item");
        ItemSpec spec = null;
        Expression view = null;
        Template bedrockButton = null;
        String bedrockImage = null;

        Expression.startCollecting();
        try {
            if (itemRaw == null) problems.error(path, "falta item (p. ej. item: \"DIAMOND;1;<aqua>Diamante\")");
            else {
                // Inline errors point at the item itself; nested ones point at its .item key.
                String ip = path + (sugar ? "" : ".item");
                try {
                    spec = ItemSpec.parse(itemRaw, ip, loader.actions().plugin());
                    Template mat = spec.material();
                    // Only constant material templates can be checked at load; dynamic ones are
                    // left to run time.
                    if (mat != null && mat.isConstant() && org.bukkit.Material.matchMaterial(mat.source().trim()) == null)
                        problems.error(ip, "material desconocido '" + mat.source().trim() + "'"
                                + Suggest.hint(mat.source().trim(), materials()));
                } catch (IllegalArgumentException | ExprException e) { problems.error(ip, e.getMessage()); }
            }
            if (m.get("view") != null) try { view = Expression.compile(Values.str(m.get("view"))); }
                catch (ExprException e) { problems.error(path + ".view", e.getMessage()); }
            if (m.get("bedrock") != null) {
                if (m.get("bedrock") instanceof Map<?, ?> bm) {
                    Map<String, Object> bz = strings(bm);
                    for (String k : bz.keySet()) if (!RuleOptions.ITEM_BEDROCK_KEYS.containsKey(k))
                        problems.error(path + ".bedrock." + k, "clave desconocida" + Suggest.hint(k, RuleOptions.ITEM_BEDROCK_KEYS.keySet()));
                    // A failing button template is caught by the outer catch and reported at the
                    // item path, which skips reading image.
                    if (bz.get("button") != null) bedrockButton = Template.compile(Values.str(bz.get("button")));
                    if (bz.get("image") != null) bedrockImage = Values.str(bz.get("image")).trim();
                } else problems.error(path + ".bedrock", "bedrock es un mapa con button e image");
            }
        } catch (ExprException e) { problems.error(path, e.getMessage()); }
        finally { loader.validateRoots(path, loader.triggers().get("menu_open"), new ActionParser(loader.actions(), problems), Expression.stopCollecting(), problems); }

        Map<String, Rule> onClick = new LinkedHashMap<>();
        Set<String> closesOn = new LinkedHashSet<>();
        // Click keys are visited in Menu.CLICK_KEYS order, and absent keys are skipped.
        for (String clickKey : Menu.CLICK_KEYS) {
            if (!m.containsKey(clickKey)) continue;
            String cp = path + "." + clickKey;
            if (!(m.get(clickKey) instanceof Map<?, ?> cm0)) {
                problems.error(cp, clickKey + " es un cuerpo de regla: un mapa con actions (y conditions, cost, cooldown, tests…)");
                continue;
            }
            Map<String, Object> cm = strings(cm0);
            if (cm.containsKey("trigger") || cm.containsKey("type")) {
                problems.error(cp + ".trigger", "un clic no lleva trigger: lo pone el menú (menu_click)");
                continue;
            }
            // close is removed before compiling so the rule parser never sees it. true adds the
            // key to closesOn; false adds nothing.
            Object closeOpt = cm.remove("close");
            if (closeOpt != null) {
                if (closeOpt instanceof Boolean c) { if (c) closesOn.add(clickKey); }
                else problems.error(cp + ".close", "va true o false");
            }
            Map<String, Object> click = new LinkedHashMap<>();
            click.put("trigger", "menu_click");
            // trigger is put first and cm cannot override it, because trigger and type were
            // rejected above.
            click.putAll(cm);
            ConfigurationSection section = RuleLoader.section(click);
            Rule rule;
            loader.compilingMenu = true;
            try { rule = loader.parse(cp, file, section, problems, pack); }
            finally { loader.compilingMenu = false; }
            // A click whose rule came back null is left out of onClick.
            if (rule != null) onClick.put(clickKey, rule);
        }

        // Returns null on any error since the mark, on a missing spec, or on invalid slots.
        if (problems.hasErrorsSince(mark) || spec == null || slots == null) return null;
        return new Menu.Item(key, slots, spec, view, onClick, closesOn, bedrockButton, bedrockImage);
    }

    // ---- formato en línea del ítem --------------------------------------------------------

    /** Las claves de un ítem escrito en línea, al mismo nivel que slot. */
    private static final Set<String> INLINE_ITEM_KEYS = Set.of("material", "id", "amount", "name",
            "lore", "model", "enchants", "glow", "unbreakable", "hide_flags", "saved", "flags",
            "durability", "item_model", "skull_owner", "skull_texture");

    /** Todas las claves que admite un ítem de menú (las propias más las del formato en línea). */
    private static Set<String> sugarKeys() {
        // Used only for suggestions: the item's own keys first, then the inline ones.
        Set<String> keys = new LinkedHashSet<>(RuleOptions.MENU_ITEM_KEYS.keySet());
        keys.addAll(INLINE_ITEM_KEYS);
        return keys;
    }

    /** Las claves de un ítem escrito en línea, reunidas en el mapa item que entiende
     *  ItemSpec.parse. */
    private static Map<String, Object> itemMap(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Copies only the inline keys that are present. Set.of iteration order is unspecified, so
        // the output key order is not fixed.
        for (String k : INLINE_ITEM_KEYS) if (m.containsKey(k)) out.put(k, m.get(k));
        return out;
    }

    // ---- casillas -------------------------------------------------------------------------

    /** {@code slot} (o {@code slots}): un número (desde 0), una lista, o un rango {@code "0-8"}. */
    static List<Integer> slots(Object raw, String path, int rows, Problems problems) {
        if (raw == null) { problems.error(path, "falta slot (la casilla, desde 0; p. ej. slot: 13 o slot: \"0-8\")"); return null; }
        // A single value is wrapped as a one-element list, so both forms share the loop below.
        List<Object> elements = raw instanceof List<?> l ? new ArrayList<>(l) : List.of(raw);
        Set<Integer> out = new LinkedHashSet<>();
        // Highest slot index. Example: 3 rows gives 3*9-1 = 26.
        int max = rows * 9 - 1;
        for (Object el : elements) {
            String s = Values.str(el).trim();
            // Accepts "a-b" with optional spaces, or a plain number, optionally ending in .0, such
            // as 13.0. Negative numbers match neither form and are rejected.
            java.util.regex.Matcher rango = java.util.regex.Pattern.compile("^(\\d+)\\s*-\\s*(\\d+)$").matcher(s);
            int from, to;
            if (rango.matches()) { from = Integer.parseInt(rango.group(1)); to = Integer.parseInt(rango.group(2)); }
            else if (s.matches("^\\d+(\\.0)?$")) { from = to = (int) Double.parseDouble(s); }
            else { problems.error(path, "casilla inválida '" + s + "' (un número desde 0, una lista o un rango \"0-8\")"); return null; }
            // A reversed range or one past the last slot fails the whole list. Example: with 3
            // rows, "20-30" fails because 30 > 26, and the message shows 27/9 = 3 rows, 0 to 26.
            if (from > to || to > max) {
                problems.error(path, "la casilla " + s + " está fuera del menú (" + (max + 1) / 9
                        + " filas: de 0 a " + max + ")"); return null;
            }
            // The LinkedHashSet drops repeats and keeps first-seen order. Example: ["0-2", 1]
            // gives [0, 1, 2].
            for (int i = from; i <= to; i++) out.add(i);
        }
        // The returned list is immutable.
        return List.copyOf(out);
    }

    private static Map<String, Object> strings(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k),
                v instanceof ConfigurationSection s ? Templates.plain(s) : v));
        return out;
    }

    /**
     * Lists the names of non-legacy materials for suggestions. The list is rebuilt on each call.
     */
    private static List<String> materials() {
        List<String> out = new ArrayList<>();
        for (org.bukkit.Material m : org.bukkit.Material.values())
            if (!m.isLegacy()) out.add(m.name());
        return out;
    }

    /** Las claves admitidas al nivel de la entrada, fuera de {@code menu:}. */
    private static final Set<String> ENTRY_KEYS = Set.of(
            "menu", "description", "enabled", "template", "extends", "with", "params");

    /** Las claves de la parte "regla" del menú: se mueven tal cual a la sección sintética de su
     *  regla {@code menu_open}. */
    private static final List<String> OPEN_KEYS = List.of(
            "permission", "conditions", "else", "cost", "on_cost_fail", "cooldown", "on_cooldown",
            "on_open", "tests");
}
