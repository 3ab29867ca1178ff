/*
 * Builds every subsystem in onEnable and wires them together through reload, which re-reads
 * settings, loads the rules folder, swaps the rule set and re-registers listeners, timers, states,
 * regions, menus, commands and block-data cleanup, collecting each failure into a Problems report
 * instead of aborting. A timer sweeps expired variables every second and fires VAR_EXPIRE rules,
 * while autosave takes dirty snapshots on the main thread and writes them asynchronously. Pack
 * migrations are queued for the next tick when a load finds pending version steps. onDisable fires
 * SERVER_STOP, tears each system down in its own guarded step and ends with a synchronous save.
 */
package dev.leo.omnievents;

import dev.leo.omnievents.action.Actions;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.api.OmniEventsAPI;
import dev.leo.omnievents.command.OmniCommand;
import dev.leo.omnievents.data.BlockDataCleaner;
import dev.leo.omnievents.data.DataStore;
import dev.leo.omnievents.data.ObjectData;
import dev.leo.omnievents.data.PackVersions;
import dev.leo.omnievents.data.SavedItems;
import dev.leo.omnievents.debug.Debugger;
import dev.leo.omnievents.debug.Profiler;
import dev.leo.omnievents.expr.BukkitProperties;
import dev.leo.omnievents.expr.Properties;
import dev.leo.omnievents.hook.ChatPackets;
import dev.leo.omnievents.hook.Economy;
import dev.leo.omnievents.hook.FloodgateForms;
import dev.leo.omnievents.hook.Forms;
import dev.leo.omnievents.hook.PapiHook;
import dev.leo.omnievents.hook.Placeholders;
import dev.leo.omnievents.hook.Regions;
import dev.leo.omnievents.hook.VaultEconomy;
import dev.leo.omnievents.hook.WorldGuardRegions;
import dev.leo.omnievents.menu.MenuService;
import dev.leo.omnievents.rule.Pack;
import dev.leo.omnievents.rule.Problems;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.rule.RuleLoader;
import dev.leo.omnievents.rule.RuleManager;
import dev.leo.omnievents.rule.RuleTester;
import dev.leo.omnievents.trigger.ListenerManager;
import dev.leo.omnievents.trigger.ReceivedChatEvent;
import dev.leo.omnievents.trigger.RegionService;
import dev.leo.omnievents.trigger.RuleCommands;
import dev.leo.omnievents.trigger.StateService;
import dev.leo.omnievents.trigger.TimerService;
import dev.leo.omnievents.trigger.TriggerType;
import dev.leo.omnievents.trigger.Triggers;
import dev.leo.omnievents.util.Versions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Entrada del plugin: compone todos los sistemas y hace el ciclo de vida (carga, recarga, apagado). */
public final class OmniEvents extends JavaPlugin implements Listener {

    /** Ejemplos empacados, copiados a rules/ si la carpeta aún no existe. */
    private static final List<String> EXAMPLES = List.of(
            "rules/ejemplos/bienvenida.yml", "rules/ejemplos/mineria.yml",
            "rules/ejemplos/comandos.yml", "rules/ejemplos/combate.yml",
            "rules/ejemplos/chat.yml", "rules/ejemplos/temporizadores.yml",
            "rules/ejemplos/herramientas.yml", "rules/ejemplos/estados.yml",
            "rules/ejemplos/variables.yml", "rules/ejemplos/integraciones.yml",
            "rules/ejemplos/menus.yml",
            "rules/ejemplos/recompensas/pack.yml", "rules/ejemplos/recompensas/reglas.yml");

    /**
     * Replaced on every loadSettings call; the lambdas handed to ObjectData and ChatPackets read
     * it at call time, so they pick up reloaded values.
     */
    private Settings settings;
    private Messages messages;
    private DataStore data;
    private ObjectData objectData;
    private BlockDataCleaner blockCleaner;
    private BukkitTask expirySweep;
    private SavedItems savedItems;
    private final Placeholders placeholders = new Placeholders();
    private Debugger debugger;
    private final Profiler profiler = new Profiler();
    private Actions actions;
    private Triggers triggers;
    private RuleManager rules;
    private ListenerManager listeners;
    private TimerService timers;
    private StateService states;
    private RuleCommands ruleCommands;
    private RegionService regionService;
    /**
     * Economy, regions and forms start as their NONE values and keep them when the plugin is
     * absent or its API fails to load, so these accessors return an object rather than null.
     */
    private Economy economy = Economy.NONE;
    private Regions regions = Regions.NONE;
    private MenuService menuService;
    private Forms forms = Forms.NONE;
    private ChatPackets chatPackets;
    /**
     * Empty until detectIntegrations runs; every RuleLoader gets this set, so detection must
     * happen before the first reload.
     */
    private Set<String> integrations = Set.of();
    private BukkitTask autosave;
    private Problems lastProblems = new Problems();
    private PackVersions packVersions;
    /**
     * Prevents queuing a second migratePacks task when reload runs again before the queued one has
     * executed.
     */
    private boolean migrationScheduled;
    /**
     * Volatile because disabling() may be read from threads other than the one running onDisable.
     */
    private volatile boolean disabling;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (!new File(getDataFolder(), "messages.yml").exists()) saveResource("messages.yml", false);
        // Examples are copied only when the rules folder is missing, so deleting an example while
        // the folder exists is not undone on the next start.
        if (!new File(getDataFolder(), "rules").exists()) {
            for (String ex : EXAMPLES) saveResource(ex, false);
        }

        // Properties must be registered before any rule is loaded.
        BukkitProperties.register(Properties.get());
        data = new DataStore(getDataFolder(), getLogger());
        packVersions = new PackVersions(getDataFolder(), getLogger());
        // The suppliers defer reading settings, which is still null here and is only set by
        // loadSettings below.
        objectData = new ObjectData(data::now, () -> settings.objectMaxText(), () -> settings.objectMaxVars());
        blockCleaner = new BlockDataCleaner(this);
        savedItems = new SavedItems(getDataFolder());
        debugger = new Debugger(this);
        actions = new Actions(this);
        triggers = new Triggers();
        rules = new RuleManager(this);
        listeners = new ListenerManager(this);
        timers = new TimerService(this);
        states = new StateService(this);
        ruleCommands = new RuleCommands(this);
        regionService = new RegionService(this);
        menuService = new MenuService(this);

        // Must run before detectIntegrations, since the ChatPackets limit supplier reads
        // settings().
        loadSettings();
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            PapiHook.install(this);
            getLogger().info("PlaceholderAPI detectado: %placeholders% y %omni_...% activos");
        }
        // Runs before reload so the RuleLoader can see which integrations exist.
        detectIntegrations();
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getPluginManager().registerEvents(this, this);
        // Jugadores ya conectados (recarga en vivo): precarga sus datos.
        for (Player p : Bukkit.getOnlinePlayers()) data.preload(p.getUniqueId());
        OmniCommand cmd = new OmniCommand(this);
        PluginCommand c = getCommand("omni");
        if (c != null) { c.setExecutor(cmd); c.setTabCompleter(cmd); }
        OmniEventsAPI.init(this);
        // reload calls loadSettings again, so settings and messages are read a second time at
        // startup.
        Problems p = reload();
        logProblems(p);

        // Period and delay are 20 ticks, so expired variables are swept about once a second
        // starting one second after enable.
        expirySweep = Bukkit.getScheduler().runTaskTimer(this, this::sweepExpired, 20L, 20L);
        // SERVER_START rules run on the first scheduled tick, after onEnable has returned.
        Bukkit.getScheduler().runTask(this, () -> fireAll(TriggerType.Kind.SERVER_START));
    }

    @Override
    public void onDisable() {
        // Set before any teardown so disabling() reports it during every step below.
        disabling = true;
        try {
            // SERVER_STOP fires first, while listeners, timers, states and commands are still
            // registered.
            step("server_stop", () -> { if (rules != null) fireAll(TriggerType.Kind.SERVER_STOP); });
            step("oyentes", () -> { if (listeners != null) listeners.unregister(); });
            step("paquetes de chat", () -> { if (chatPackets != null) chatPackets.listen(false); });
            step("temporizadores", () -> { if (timers != null) timers.stop(); });
            step("estados", () -> { if (states != null) states.unregister(); });
            step("regiones", () -> { if (regionService != null) regionService.unregister(); });
            step("menús", () -> { if (menuService != null) menuService.unregister(); });
            step("comandos", () -> { if (ruleCommands != null) ruleCommands.unregister(); });
            step("autoguardado", () -> { if (autosave != null) autosave.cancel(); });
            step("caducidad", () -> {
                if (expirySweep != null) expirySweep.cancel();
                if (blockCleaner != null) blockCleaner.unregister();
            });
        } finally {
            // The finally still saves when an Error escapes a step, since step only catches
            // RuntimeException.
            if (data != null) data.saveAllSync();
        }
    }

    /**
     * Cada paso del apagado en su propio try/catch: que falle uno no debe saltarse
     * el guardado final.
     */
    private void step(String what, Runnable r) {
        // A RuntimeException is logged with the step name and the next step still runs; Errors
        // propagate to the finally in onDisable.
        try {
            r.run();
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "Error al apagar (" + what + ")", e);
        }
    }

    private void loadSettings() {
        reloadConfig();
        settings = Settings.from(getConfig());
        profiler.sampleEvery(settings.sampleEvery());
        messages = new Messages(this);
        // Properties is a shared instance, so this flag changes for all expression evaluation
        // after each reload.
        Properties.get().setAllowUnsafe(settings.allowUnsafeMethods());
        // The old autosave timer is cancelled so a reload never leaves two timers running.
        if (autosave != null) autosave.cancel();
        // Minutes converted to ticks at 20 per second: 5 minutes gives 5 × 60 × 20 = 6000 ticks;
        // autosaveMinutes is at least 1, so the period is at least 1200.
        long period = settings.autosaveMinutes() * 60L * 20L;
        autosave = Bukkit.getScheduler().runTaskTimer(this, this::saveAsync, period, period);
    }

    /** Recarga la configuración y las reglas y vuelve a registrar todos los sistemas. */
    public Problems reload() {
        loadSettings();
        File folder = new File(getDataFolder(), "rules");
        folder.mkdirs();
        Problems p = new Problems();
        RuleLoader loader = new RuleLoader(actions, triggers, getPluginMeta().getVersion())
                .integrations(integrations);
        // Loading finishes before anything is torn down; if loadFolder throws, the old listeners
        // and timers remain registered.
        Map<String, Rule> loaded =
                loader.loadFolder(folder, p);
        // Old listeners and timers are removed before rules.set replaces the rule set they were
        // built from.
        listeners.unregister();
        timers.stop();
        rules.set(loaded, loader.packs());
        // Each registration is wrapped by guarded, so one failing system becomes an error in p and
        // the remaining systems still register.
        guarded(p, "oyentes", () -> listeners.register(rules.all(), p));
        guarded(p, "paquetes de chat", () -> {
            if (chatPackets != null) {
                // Chat packets are listened to only when some registered listener handles
                // ReceivedChatEvent.
                chatPackets.listen(listeners.listens(ReceivedChatEvent.class));
            }
        });
        guarded(p, "temporizadores", timers::start);
        guarded(p, "estados", () -> states.register(rules.all()));
        guarded(p, "regiones", () -> regionService.register(rules.all()));
        guarded(p, "menús", () -> menuService.set(loader.menus()));
        guarded(p, "comandos", ruleCommands::register);
        guarded(p, "datos de bloques", () -> blockCleaner.update(rules.all()));
        // Stored even when p holds errors, so lastProblems always reflects the latest reload.
        lastProblems = p;
        // The version file is re-read before planning so the plan compares against what is
        // currently saved.
        packVersions.load();
        if (!migrationScheduled && !packVersions.plan(rules.packs()).isEmpty()) {
            migrationScheduled = true;
            Bukkit.getScheduler().runTask(this, this::migratePacks);
        }
        // Test outcomes are only logged and do not change the returned Problems; a crash in the
        // tester is logged as a warning.
        if (settings.testsOnLoad()) {
            try {
                logTests(tester().runAll(rules.all()));
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING,
                        "Error al correr las pruebas de las reglas", e);
            }
        }
        return p;
    }

    /** Migraciones por paquete: una versión menor que la última cargada no corre ninguna. */
    private void migratePacks() {
        // Cleared first so later reloads can queue another migration run.
        migrationScheduled = false;
        packVersions.load();
        // The plan is recomputed because rules may have been reloaded between scheduling and
        // running.
        var steps = packVersions.plan(rules.packs());
        if (steps.isEmpty()) return;
        for (var st : steps) {
            String name = st.pack().name();
            // A null from means the pack was never recorded: no migrations run and the step is
            // recorded as the current version.
            if (st.from() == null) {
                getLogger().info("Paquete " + name + ": primera carga, versión " + st.to());
            } else if (Versions.compare(st.to(), st.from()) < 0) {
                getLogger().warning("Paquete " + name + ": la versión " + st.to()
                        + " es menor que la última cargada (" + st.from()
                        + "); no corre ninguna migración");
                continue;
            } else {
                // Each migration gets its own context with the first world (or null) bound and
                // from and to as locals; a failing migration is logged and the remaining ones
                // still run, and the step is still recorded afterwards.
                for (Pack.Migration m : st.migrations()) {
                    var b = new HashMap<String, Object>();
                    b.put("world", Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
                    var ctx = new ExecContext(this, m.rule(), b);
                    ctx.locals().put("from", st.from());
                    ctx.locals().put("to", st.to());
                    try {
                        rules.run(m.rule(), ctx, 0, null);
                    } catch (RuntimeException e) {
                        getLogger().log(Level.WARNING,
                                "Error en la migración " + m.version() + " del paquete " + name, e);
                    }
                }
                getLogger().info("Paquete " + name + ": " + st.from() + " → " + st.to()
                        + " (" + st.migrations().size() + " migraciones)");
            }
            // Each step is recorded in memory; the file is written once after the loop, and a
            // write failure is only logged.
            packVersions.record(st);
        }
        try {
            packVersions.save();
        } catch (IOException e) {
            getLogger().log(Level.WARNING,
                    "No se pudo guardar data/packs.yml", e);
        }
    }

    public PackVersions packVersions() {
        return packVersions;
    }

    /** Corredor de las pruebas declaradas en las reglas. */
    public RuleTester tester() {
        // Built fresh on each call so it uses the current loop and call-depth limits and looks
        // rules up by name.
        return new RuleTester(rules::get,
                settings.maxLoopIterations(), settings.maxCallDepth());
    }

    /** Registra el resultado: un resumen si todo pasa, un aviso por cada prueba que falla. */
    private void logTests(RuleTester.Summary sum) {
        // Rules that declare no tests produce no log line at all.
        if (sum.results().isEmpty()) return;
        if (sum.failed() == 0) {
            getLogger().info("Pruebas de reglas: " + sum.passed() + "/" + sum.results().size() + " pasan");
            return;
        }
        // Only failing results are logged, each with its failure messages joined by semicolons,
        // followed by a count.
        for (var r : sum.results()) {
            if (r.ok()) continue;
            getLogger().warning("La prueba «" + r.test().name() + "» de la regla '"
                    + r.rule().name() + "' falla: " + String.join("; ", r.failures())
                    + " (detalle: /omni test " + r.rule().name() + ")");
        }
        getLogger().warning("Pruebas de reglas: " + sum.failed() + " de "
                + sum.results().size() + " fallan");
    }

    /** Un sistema que falla al registrarse queda como error en los problemas y los demás siguen. */
    private void guarded(Problems p, String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            // Errors from registration are filed under the pseudo-file name "(recarga)", since
            // they belong to no rule file.
            p.file("(recarga)").error(what, "falló al registrar " + what + ": " + e);
            getLogger().log(Level.WARNING, "Error al recargar (" + what + ")", e);
        }
    }

    /** Validación en seco de la carpeta de reglas. */
    public Problems validate() {
        // The loaded rules are discarded; nothing is registered, so the running rule set is
        // unchanged.
        Problems p = new Problems();
        new RuleLoader(actions, triggers, getPluginMeta().getVersion()).integrations(integrations)
                .loadFolder(new File(getDataFolder(), "rules"), p);
        return p;
    }

    public void logProblems(Problems p) {
        for (Problems.Problem pr : p.all()) {
            // Errors go to severe and everything else to warning, followed by a one-line summary
            // of counts.
            if (pr.error()) getLogger().severe(pr.toString());
            else getLogger().warning(pr.toString());
        }
        getLogger().info(rules.all().size() + " reglas cargadas, " + listeners.count() + " oyentes, "
                + timers.count() + " temporizadores, " + states.listenerCount() + " oyentes de estado, "
                + ruleCommands.count() + " comandos (" + p.errors() + " errores, " + p.warnings() + " avisos)");
    }

    /** Dispara todas las reglas de un tipo de trigger, con el primer mundo como contexto. */
    private void fireAll(TriggerType.Kind kind) {
        // Each rule gets its own binding map holding the first world, or null when no world is
        // loaded.
        for (Rule r : rules.byKind(kind)) {
            Map<String, Object> b = new HashMap<>();
            b.put("world", Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
            rules.fire(r, b, null);
        }
    }

    /** Caducidad: avisa del cambio de estado de cada variable expirada y dispara sus reglas. */
    private void sweepExpired() {
        for (DataStore.Expired x : data.sweep()) {
            // State listeners are told of every expired variable, including those of offline
            // players, before the offline check skips rule firing.
            states.varChanged(x.scope(), x.player(), x.name());
            Player p = x.player() == null ? null : Bukkit.getPlayer(x.player());
            // A player-scoped variable whose player is offline fires no rules; global ones (player
            // null) always continue.
            if (x.player() != null && p == null) continue; // jugador desconectado: se omite
            for (Rule r : rules.byKind(TriggerType.Kind.VAR_EXPIRE)) {
                // An empty expireVariables list matches any variable; otherwise only listed names
                // match, so a rule listing only kills skips an expired coins.
                if (!r.expireVariables().isEmpty() && !r.expireVariables().contains(x.name())) continue;
                Map<String, Object> b = new HashMap<>();
                b.put("variable", x.name());
                b.put("value", x.value()); // el valor expirado
                b.put("scope", x.scope().prefix);
                // Online players add player, world and location bindings; global variables only
                // get the first world.
                if (p != null) {
                    b.put("player", p);
                    b.put("world", p.getWorld());
                    b.put("location", p.getLocation());
                } else {
                    b.put("world", Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
                }
                rules.fire(r, b, null);
            }
        }
    }

    /** Vuelca los datos sucios en segundo plano (no bloquea el hilo principal). */
    public void saveAsync() {
        // Snapshots are taken on the main thread; only the writes run on the async task.
        List<DataStore.Snapshot> snaps = data.dirtySnapshots();
        // With nothing dirty, no async task is scheduled.
        if (snaps.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> snaps.forEach(data::write));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // MONITOR priority sees the final login result, so data is preloaded only for logins that
        // were allowed.
        if (e.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            data.preload(e.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Unloading waits one tick and checks whether the player is online again, so a quick
        // rejoin keeps its loaded data.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Si el jugador volvió a entrar mientras tanto, no se descargan sus datos.
            if (Bukkit.getPlayer(id) == null) {
                // unload gets an executor that runs its work as an async Bukkit task.
                data.unload(id, r -> Bukkit.getScheduler().runTaskAsynchronously(this, r));
            }
            // Chat packet state for the id is dropped whether or not the player rejoined.
            if (chatPackets != null) chatPackets.forget(id);
        }, 1L);
    }

    /** Detecta integraciones opcionales por su nombre de plugin. */
    private void detectIntegrations() {
        PluginManager pm = Bukkit.getPluginManager();
        Set<String> found = new LinkedHashSet<>();
        // Vault's presence alone selects VaultEconomy; whether it has a provider is checked later
        // through available().
        if (pm.getPlugin("Vault") != null) {
            economy = new VaultEconomy();
            found.add("Vault");
        }
        if (pm.getPlugin("WorldGuard") != null) {
            try {
                regions = new WorldGuardRegions();
                found.add("WorldGuard");
            } catch (LinkageError e) { // versión de WG incompatible: se pierde la integración
                getLogger().warning("WorldGuard está pero no se pudo usar su API: " + e);
            }
        }
        // Citizens is only recorded by name; no hook object is created here.
        if (pm.getPlugin("Citizens") != null) found.add("Citizens");
        if (pm.getPlugin("ProtocolLib") != null) {
            try {
                // On failure chatPackets stays null, which reload, onQuit and onDisable all check
                // for.
                chatPackets = new ChatPackets(this, () -> settings().chatPacketsPerSecond());
                found.add("ProtocolLib");
            } catch (RuntimeException | LinkageError e) {
                getLogger().warning("ProtocolLib está pero no se pudo usar su API: " + e);
            }
        }
        // Floodgate para los formularios.
        Plugin floodgate = pm.getPlugin("floodgate");
        if (floodgate != null) {
            try {
                forms = new FloodgateForms(floodgate);
                found.add("Floodgate");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                getLogger().warning("Floodgate está pero no se pudo usar su API de formularios: " + e);
            }
        }
        // LinkedHashSet keeps detection order, so the log line and integrationsLine list
        // integrations in the order they were checked.
        integrations = Collections.unmodifiableSet(found);
        if (!found.isEmpty()) getLogger().info("Integraciones detectadas: " + String.join(", ", found));
    }

    public Economy economy() { return economy; }

    public Regions regions() { return regions; }

    public MenuService menus() { return menuService; }

    public Forms forms() { return forms; }

    public RegionService regionService() { return regionService; }

    public String integrationsLine() {
        if (integrations.isEmpty()) return "ninguna (Vault, WorldGuard, Citizens, Floodgate y ProtocolLib son opcionales)";
        List<String> out = new ArrayList<>();
        for (String i : integrations) {
            // The Vault entry is annotated with its provider when the economy is available, or
            // with the no-economy text otherwise.
            out.add(i.equals("Vault") ? "Vault (" + (economy.available() ? economy.provider() : "sin economía") + ")" : i);
        }
        return String.join(", ", out);
    }

    public Settings settings() { return settings; }
    public Messages messages() { return messages; }
    public DataStore data() { return data; }
    public ObjectData objectData() { return objectData; }
    public BlockDataCleaner blockCleaner() { return blockCleaner; }
    public SavedItems savedItems() { return savedItems; }
    public Placeholders placeholders() { return placeholders; }
    public Debugger debugger() { return debugger; }
    public Profiler profiler() { return profiler; }
    public Actions actions() { return actions; }
    public Triggers triggers() { return triggers; }
    public RuleManager rules() { return rules; }
    public ListenerManager listeners() { return listeners; }
    public TimerService timers() { return timers; }
    public StateService states() { return states; }
    public RuleCommands ruleCommands() { return ruleCommands; }
    public Problems lastProblems() { return lastProblems; }
    public boolean disabling() { return disabling; }
}
