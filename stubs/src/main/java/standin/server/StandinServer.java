// Stand-in server: in-memory org.bukkit.Server for the example host and the tests.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;

/**
 * The server: worlds, players joining and leaving, the console, plug-ins, scheduler, commands and services.
 * Everything sent to a player or the console is printed as {@code [who] text}. Its main thread is the one
 * that created it.
 */
public final class StandinServer implements Server {
    private final Path root;
    private final PrintStream out;
    private final Thread main = Thread.currentThread();
    private final List<World> worlds = new ArrayList<>(List.of(new StandinWorld("world")));
    private final Map<String, StandinPlayer> known = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    private final Logger logger = logger("server");
    private final StandinPluginManager plugins = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinCommandMap commands = new StandinCommandMap();
    private final ItemFactory itemFactory = new StandinItemFactory();
    private final ConsoleCommandSender console = new Console();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new HashMap<>();
    final Map<Plugin, Set<String>> channels = new HashMap<>();

    /** Creates the server on the calling (main) thread and makes it Bukkit's server. */
    public StandinServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        Command op = new Command("op") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (args.length != 1) {
                    sender.sendMessage(Component.text("Uso: /op <jugador>", NamedTextColor.RED));
                } else {
                    OfflinePlayer p = getOfflinePlayer(args[0]);
                    p.setOp(true);
                    sender.sendMessage(Component.text(p.getName() + " ahora es operador del servidor"));
                }
                return true;
            }
        };
        op.setPermission("minecraft.command.op");
        commands.register("minecraft", op);
        try {
            if (Files.exists(userCache())) {
                for (String line : Files.readAllLines(userCache())) {
                    String[] f = line.split(" ", 2);
                    StandinPlayer p = new StandinPlayer(this, f[1], UUID.fromString(f[0]));
                    p.connected(); // played here before this start
                    known.put(f[1].toLowerCase(Locale.ROOT), p);
                }
            }
        } catch (IOException e) {
            logger.warning("usercache: " + e);
        }
    }

    /** The players that have joined, one {@code uuid name} a line, kept across starts as Paper's user cache. */
    private Path userCache() {
        return root.resolve("usercache.txt");
    }

    /** Prints each line of the text as {@code [who] line}. */
    public void out(String who, String text) {
        synchronized (out) {
            for (String line : text.split("\n", -1)) out.println("[" + who + "] " + line);
            out.flush();
        }
    }

    /** Prints a component as plain text. */
    public void out(String who, Component text) {
        out(who, PlainTextComponentSerializer.plainText().serialize(text));
    }

    /** A logger printing {@code [name] LEVEL: message} (with the stack trace of a throwable). */
    Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = new SimpleFormatter().formatMessage(r);
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    msg += "\n" + w.toString().stripTrailing();
                }
                out(name, r.getLevel().getName() + ": " + msg);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    public Path root() {
        return root;
    }

    public StandinPluginManager pluginManager() {
        return plugins;
    }

    public StandinScheduler scheduler() {
        return scheduler;
    }

    public StandinCommandMap commandMap() {
        return commands;
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    /** n ticks pass: each advances the worlds, runs its due tasks, then waits for the async work they started. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            worlds.forEach(w -> ((StandinWorld) w).tick());
            scheduler.tick();
            scheduler.awaitAsync();
        }
    }

    /** A player connects: AsyncPlayerPreLoginEvent off the main thread, then PlayerJoinEvent; null if refused. */
    public StandinPlayer join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        OfflinePlayer seen = getOfflinePlayerIfCached(name);
        UUID id = seen != null ? seen.getUniqueId() : offlineId(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id);
        scheduler.runAsyncAndWait(() -> plugins.callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out(name + " kick", pre.kickMessage());
            return null;
        }
        StandinPlayer p = (StandinPlayer) getOfflinePlayer(name);
        synchronized (this) {
            online.put(id, p);
        }
        p.connected();
        if (!p.hasPlayedBefore()) {
            try {
                Files.createDirectories(root);
                Files.writeString(userCache(), id + " " + name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                logger.warning("usercache: " + e);
            }
        }
        PlayerJoinEvent e = new PlayerJoinEvent(p,
                Component.text(name + " se ha unido a la partida", NamedTextColor.YELLOW));
        plugins.callEvent(e);
        if (e.joinMessage() != null) broadcast(e.joinMessage());
        return p;
    }

    /** A player leaves: PlayerQuitEvent, then the player is no longer online. */
    public void quit(String name) {
        StandinPlayer p = (StandinPlayer) online(name);
        p.disconnecting();
        PlayerQuitEvent e = new PlayerQuitEvent(p,
                Component.text(name + " ha abandonado la partida", NamedTextColor.YELLOW),
                PlayerQuitEvent.QuitReason.DISCONNECTED);
        plugins.callEvent(e);
        synchronized (this) {
            online.remove(p.getUniqueId());
        }
        if (e.quitMessage() != null) broadcast(e.quitMessage());
    }

    /**
     * A player types a line: a command (PlayerCommandPreprocessEvent, then dispatch) when it starts with '/',
     * else chat (AsyncChatEvent off the main thread; then each viewer gets the rendered message).
     */
    public void chat(String name, String text) {
        Player p = online(name);
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            plugins.callEvent(e);
            if (!e.isCancelled()) command(p, e.getMessage().substring(1));
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        Component msg = Component.text(text);
        AsyncChatEvent e = new AsyncChatEvent(true, p, viewers, ChatRenderer.defaultRenderer(), msg, msg, null);
        scheduler.runAsyncAndWait(() -> plugins.callEvent(e));
        if (e.isCancelled()) return;
        // The renderer gets the bare player name as the display name, whereas Paper passes the
        // player's displayName().
        Component display = Component.text(p.getName());
        for (Audience v : e.viewers()) v.sendMessage(e.renderer().render(p, display, e.message(), v));
    }

    /** Runs a command line as typed by the sender; an error goes to the sender and the log, as on a server. */
    public void command(CommandSender sender, String line) {
        try {
            dispatchCommand(sender, line);
        } catch (CommandException e) {
            sender.sendMessage(Component.text("Ocurrió un error interno al ejecutar este comando", NamedTextColor.RED));
            logger.log(Level.SEVERE, e.getMessage(), e.getCause());
        }
    }

    /** Disables every plug-in and stops the workers; Bukkit's server is cleared. */
    public void stop() {
        plugins.disableAll();
        scheduler.shutdown();
        Bukkit.setServer(null);
    }

    private Player online(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        // This is a fixed string, not read from any build as on a real server.
        return "1.21.4-standin (MC: 1.21.4)";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public synchronized Player getPlayerExact(String name) {
        StandinPlayer p = known.get(name.toLowerCase(Locale.ROOT));
        return p != null && online.containsKey(p.getUniqueId()) ? p : null;
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** The player of that name, created (offline) if the server has never seen it. */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        // This never looks a name up online: an unseen name gets the offline-mode UUID at once,
        // whereas a server in online mode may query the profile service first.
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandinPlayer(this, name, offlineId(name)));
    }

    @Override
    public World getWorld(String name) {
        // Names are compared case-sensitively here, unlike CraftBukkit, which looks worlds up by
        // their lower-cased name.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    private final ServicesManager servicesManager = new ServicesManager() {
        @Override
        public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, k -> new ArrayList<>());
            // No ServiceRegisterEvent is fired, unlike Bukkit's services manager, which calls one
            // for each registration.
            list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            list.sort(null);
        }

        @Override
        public synchronized void unregisterAll(Plugin plugin) {
            // No ServiceUnregisterEvent is fired here, and emptied lists are kept, which
            // getRegistration treats as no provider.
            services.values().forEach(l -> l.removeIf(r -> r.getPlugin() == plugin));
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            List<RegisteredServiceProvider<?>> list = services.get(service);
            return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    };

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    private final Messenger messenger = new Messenger() {
        @Override
        public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
            // The channel name is stored as given, with none of the validation of Bukkit's
            // messenger, which rejects malformed or reserved channel names.
            channels.computeIfAbsent(plugin, k -> new HashSet<>()).add(channel);
        }

        @Override
        public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
            return channels.getOrDefault(plugin, Set.of()).contains(channel);
        }
    };

    @Override
    public StandinCommandMap getCommandMap() {
        return commands;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.getCommand(name) instanceof PluginCommand c ? c : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs the command; an unknown one is told to the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        if (commands.dispatch(sender, commandLine)) return true;
        sender.sendMessage(Component.text("Comando desconocido: " + commandLine.split(" ")[0], NamedTextColor.RED));
        return false;
    }

    /** Sends the message to every online player and the console; returns how many got it. */
    @Override
    public int broadcast(Component message) {
        // Every online player receives the message, with none of the bukkit.broadcast.user
        // permission check that Paper's broadcast(Component) applies. The count is therefore
        // always the number of online players plus one for the console.
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return new StandinInventory(owner, size, Component.text(InventoryType.CHEST.getDefaultTitle()));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandinInventory(owner, size, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandinProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) {
        return new StandinProfile(uuid, name);
    }

    @Override
    public <T extends Keyed> Registry<T> getRegistry(Class<T> tClass) {
        return StandinRegistry.of(tClass);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandinBlockData.parse(data);
    }

    /** The console: may do everything; what it is sent is printed as {@code [console] text}. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(Component message) {
            out("console", message);
        }

        @Override
        public Server getServer() {
            return StandinServer.this;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isPermissionSet(String name) {
            return false;
        }

        @Override
        public boolean hasPermission(String name) {
            // This always returns true, even for a permission registered with default false, which
            // Bukkit's console, being an operator, would be refused.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }
    }
}
