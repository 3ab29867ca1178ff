// Stand-in server: PluginManager that loads plug-ins from plugin.yml and hands events to their listeners.
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Plug-ins by lower-case name, in load order; each one's plugin.yml commands are registered when it is enabled. */
public final class StandinPluginManager implements PluginManager {
    /** The stand-in plug-ins the host can register, by plug-in name. */
    private static final Map<String, String> STANDINS = Map.of("Vault", "VaultPlugin",
            "PlaceholderAPI", "PlaceholderApiPlugin", "WorldGuard", "WorldGuardPlugin", "floodgate", "FloodgatePlugin");

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, List<Command>> commands = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    /** Loads a plug-in from its jar or classes folder as Paper does: plugin.yml, main class, onLoad. */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(Path jarOrDir) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrDir.toUri().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + jarOrDir);
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        // A plugin.yml with no name or version gives the string "null" for it here, where Bukkit
        // rejects such a description as invalid.
        String name = String.valueOf(desc.get("name"));
        JavaPlugin p = create(Class.forName(String.valueOf(desc.get("main")), true, loader),
                new Meta(name, String.valueOf(desc.get("version"))), jarOrDir.toFile(), loader);
        List<Command> list = new ArrayList<>();
        Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        make.setAccessible(true);
        ((Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of())).forEach((label, props) -> {
            try {
                PluginCommand c = make.newInstance(label, p);
                if (props != null) {
                    if (props.get("description") != null) c.setDescription(props.get("description").toString());
                    if (props.get("usage") != null) c.setUsage(props.get("usage").toString());
                    if (props.get("permission") != null) c.setPermission(props.get("permission").toString());
                    Object aliases = props.get("aliases");
                    if (aliases instanceof List<?> l) c.setAliases(l.stream().map(String::valueOf).toList());
                    else if (aliases != null) c.setAliases(List.of(aliases.toString()));
                }
                list.add(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        commands.put(p, list);
        return p;
    }

    /** Creates, loads and enables a stand-in plug-in (Vault, PlaceholderAPI, WorldGuard, floodgate). */
    public Plugin loadStandin(String name) throws ReflectiveOperationException {
        String cls = STANDINS.get(name);
        if (cls == null) throw new IllegalArgumentException("Unknown stand-in plug-in: " + name);
        Plugin p = create(Class.forName("standin.plugins." + cls), new Meta(name, "1.0.0"), null, null);
        enablePlugin(p);
        return p;
    }

    private JavaPlugin create(Class<?> main, Meta meta, File file, URLClassLoader loader)
            throws ReflectiveOperationException {
        File folder = server.root().resolve("plugins").resolve(meta.getName()).toFile();
        PluginInit.NEXT.set(new PluginInit(server, meta, folder, file, loader, server.logger(meta.getName())));
        JavaPlugin p;
        try {
            p = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PluginInit.NEXT.remove();
        }
        plugins.put(meta.getName().toLowerCase(Locale.ROOT), p);
        p.getLogger().info("Loading server plugin " + p);
        p.onLoad();
        return p;
    }

    /** Registers the plug-in's commands and enables it; a plug-in failing to enable is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Command c : commands.getOrDefault(plugin, List.of())) server.getCommandMap().register(plugin.getName(), c);
        plugin.getLogger().info("Enabling " + plugin);
        try {
            setEnabled(plugin, true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then its tasks, listeners, services, channels and commands go. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin);
            try {
                setEnabled(plugin, false);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, e);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.channels.remove(plugin);
        server.getCommandMap().getKnownCommands().values()
                .removeIf(c -> c instanceof PluginCommand pc && pc.getPlugin() == plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    void disableAll() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        m.setAccessible(true);
        try {
            m.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Hands the event to its listeners in priority order; async events only off the main thread, sync ones on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.getPlugin(), e instanceof org.bukkit.event.EventException && e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Registers each @EventHandler method (one Event parameter) of the listener. */
    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.getLogger().severe(plugin + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = (Class<? extends Event>) params[0];
            registerEvent(type, listener, eh.priority(), EventExecutor.create(m, type), plugin, eh.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList from the static getHandlerList() of the class or its nearest superclass declaring one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // the superclass may declare it
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
