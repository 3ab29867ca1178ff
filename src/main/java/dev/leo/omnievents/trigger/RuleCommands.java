package dev.leo.omnievents.trigger;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Comandos de barra cuyo manejador es una regla. Se registran en el CommandMap
 * y se quitan también. La forma estructurada puede declarar alias, permiso y
 * sugerencias de pestaña por argumento. Un comando solo es visible si su regla
 * está activa y el remitente tiene el permiso.
 */
public final class RuleCommands {
    private static final String PREFIX = "omnievents";
    private final OmniEvents plugin;
    private final List<RuleCommand> registered = new ArrayList<>();
    private Set<String> visible = Set.of();

    public RuleCommands(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /** Un comando registrado, como valor comparable. */
    record Spec(String ruleName, String name, List<String> aliases, String description, String usage, String permission, List<List<String>> tab) {
        static Spec of(String ruleName, ConfigurationSection rule) {
            ConfigurationSection c = rule.getConfigurationSection("command");
            // "command" may be a plain string or a section with a name. If neither gives a name,
            // the rule has no command.
            String name = c == null ? rule.getString("command") : c.getString("name");
            if (name == null) return null;
            name = name.toLowerCase(Locale.ROOT);
            List<List<String>> tab = new ArrayList<>();
            if (c != null) {
                for (Object o : c.getList("tab", List.of())) {
                    List<String> opts = new ArrayList<>();
                    // A nested list gives several options for one position, and a scalar gives a
                    // single option.
                    if (o instanceof List<?> l) for (Object x : l) opts.add(String.valueOf(x));
                    else opts.add(String.valueOf(o));
                    tab.add(List.copyOf(opts));
                }
            }
            return new Spec(ruleName, name,
                    c == null ? List.of() : List.copyOf(c.getStringList("aliases")),
                    c == null ? "Comando de OmniEvents" : c.getString("description", "Comando de OmniEvents"),
                    c == null ? "/" + name : c.getString("usage", "/" + name),
                    c == null ? null : c.getString("permission"),
                    List.copyOf(tab));
        }
    }

    private final class RuleCommand extends Command {
        private final Spec spec;

        RuleCommand(Spec spec) {
            super(spec.name());
            this.spec = spec;
            setAliases(spec.aliases());
            setDescription(spec.description());
            setUsage(spec.usage());
            if (spec.permission() != null) setPermission(spec.permission());
        }

        private boolean ruleEnabled() {
            Rule rule = plugin.rules().get(spec.ruleName());
            return rule != null && rule.enabled();
        }

        /** Visible/ejecutable solo si la regla está activa y el remitente tiene el permiso. */
        @Override
        public boolean testPermissionSilent(@NotNull CommandSender target) {
            // Both checks must pass. The client tree and tab completion hide the command when its
            // rule is off.
            return ruleEnabled() && super.testPermissionSilent(target);
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
            // The rule is looked up again because it may have been disabled or removed since the
            // command was registered.
            Rule rule = plugin.rules().get(spec.ruleName());
            if (rule == null || !rule.enabled()) {
                sender.sendMessage(plugin.messages().get("command-disabled"));
                return true;
            }
            if (getPermission() != null && !sender.hasPermission(getPermission())) {
                sender.sendMessage(plugin.messages().get("no-permission"));
                return true;
            }
            Map<String, Object> b = new HashMap<>();
            Map<String, Object> cmd = new HashMap<>();
            // The same mutable list is stored under cmd.args and args, so a change through one is
            // seen through the other.
            List<Object> argList = new ArrayList<>(List.of(args));
            cmd.put("name", getName());
            cmd.put("label", label.toLowerCase(Locale.ROOT));
            cmd.put("args", argList);
            // Uses the label as typed, not lowercased. For example, label "Heal" with args ["bob"]
            // gives "Heal bob".
            cmd.put("full", label + (args.length == 0 ? "" : " " + String.join(" ", args)));
            b.put("cmd", cmd);
            b.put("args", argList);
            b.put("sender", sender);
            if (sender instanceof Player p) {
                b.put("player", p);
                b.put("world", p.getWorld());
                b.put("location", p.getLocation());
            }
            plugin.rules().fire(rule, b, null);
            return true;
        }

        /** Completado por argumento desde la lista declarada; {players} = nombres online. */
        @Override
        @NotNull
        public List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            List<List<String>> tab = spec.tab();
            // The last argument picks the position. Args ["a", ""] use tab.get(1) with an empty
            // prefix, which matches every option. Positions past the declared lists get nothing.
            if (args.length == 0 || args.length > tab.size()) return List.of();
            String cur = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String opt : tab.get(args.length - 1)) {
                if (opt.equals("{players}")) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase(Locale.ROOT).startsWith(cur)) out.add(p.getName());
                    }
                } else if (opt.toLowerCase(Locale.ROOT).startsWith(cur)) {
                    out.add(opt);
                }
            }
            return out;
        }
    }

    /** Registra los comandos top-level de las reglas activas por primera vez. */
    public void register() {
        Set<Spec> wanted = new LinkedHashSet<>();
        for (Rule r : plugin.rules().byKind(TriggerType.Kind.COMMAND)) {
            if (!r.enabled()) continue;
            Spec s = Spec.of(r.name(), r.section());
            if (s != null) wanted.add(s);
        }
        reconcile(wanted);
    }

    /** Reconcilia por valor: si el conjunto cambió, re-registra; nunca toca comandos de vanilla/plugins. */
    public void refresh() {
        Set<Spec> wanted = new LinkedHashSet<>();
        // Conserva los actuales cuya regla sigue existiendo con la misma forma, aunque esté desactivada.
        for (RuleCommand c : registered) {
            Rule r = plugin.rules().get(c.spec.ruleName());
            if (r != null && r.trigger().kind() == TriggerType.Kind.COMMAND
                    && c.spec.equals(Spec.of(r.name(), r.section()))) {
                wanted.add(c.spec);
            }
        }
        // Añade/actualiza desde las reglas activas actuales.
        for (Rule r : plugin.rules().byKind(TriggerType.Kind.COMMAND)) {
            if (!r.enabled()) continue;
            Spec s = Spec.of(r.name(), r.section());
            if (s != null) wanted.add(s);
        }
        reconcile(wanted);
    }

    private void reconcile(Set<Spec> wanted) {
        Set<Spec> current = new LinkedHashSet<>();
        for (RuleCommand c : registered) current.add(c.spec);
        // Spec is a record, so this compares by value, including aliases, permission and tab
        // lists, and ignores order. Any difference re-registers everything.
        if (!current.equals(wanted)) { // cambió el conjunto: recicla y re-registra
            removeAll();
            CommandMap map = Bukkit.getCommandMap();
            for (Spec s : wanted) {
                RuleCommand cmd = new RuleCommand(s);
                // The prefix makes the command reachable as "omnievents:<name>" as well as by its
                // plain name.
                map.register(PREFIX, cmd);
                registered.add(cmd);
            }
            sync();
            return;
        }
        // Conjunto igual: solo resincroniza si cambió la visibilidad.
        if (!visibleNow().equals(visible)) sync();
    }

    public void unregister() {
        if (registered.isEmpty()) return;
        removeAll();
        sync();
    }

    /** Quita del CommandMap y del índice de conocidos, sin tocar lo ajeno. */
    private void removeAll() {
        if (registered.isEmpty()) return;
        Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
        for (RuleCommand c : registered) c.unregister(Bukkit.getCommandMap());
        // Unregistering alone can leave alias entries in the known-commands map, so those entries
        // are also removed here. A copy is passed because registered is cleared next.
        removeFrom(known, new ArrayList<>(registered));
        registered.clear();
    }

    /** Nombres de las reglas con comando ahora habilitado (para resincronizar). */
    private Set<String> visibleNow() {
        Set<String> v = new HashSet<>();
        for (RuleCommand c : registered) if (c.ruleEnabled()) v.add(c.spec.ruleName());
        return v;
    }

    /** Elimina de {@code known} las entradas que mapean a los comandos dados. */
    static void removeFrom(Map<String, Command> known, List<? extends Command> commands) {
        // Keys are collected first and removed afterwards, so the map is not changed while its
        // entries are being iterated.
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Command> e : known.entrySet()) {
            // Matches by identity, so a command of the same name owned by another plugin or
            // vanilla is never removed.
            for (Command c : commands) if (e.getValue() == c) keys.add(e.getKey());
        }
        for (String k : keys) known.remove(k);
    }

    /** Pide la re-sincronización de comandos con los clientes (cambio de visibilidad). */
    private void sync() {
        // Records what was visible at this sync, so reconcile can tell later whether the enabled
        // state of any registered rule has changed.
        visible = visibleNow();
        try {
            org.bukkit.Server server = Bukkit.getServer();
            // Looks up syncCommands by reflection because it is not on the Server interface. Any
            // reflective or runtime failure falls back to resending the command tree to each
            // online player.
            server.getClass().getMethod("syncCommands").invoke(server);
        } catch (ReflectiveOperationException | RuntimeException e) {
            for (Player p : Bukkit.getOnlinePlayers()) p.updateCommands();
        }
    }

    public int count() {
        return registered.size();
    }
}
