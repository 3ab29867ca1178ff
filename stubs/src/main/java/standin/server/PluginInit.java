// Stand-in server: what a JavaPlugin takes from the loader that creates it (Paper's PluginClassLoader's part).
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.net.URLClassLoader;
import java.util.logging.Logger;

/**
 * Handed by {@link StandinPluginManager} to the JavaPlugin constructor it is about to call.
 *
 * @param file   the plugin's jar or classes folder (null for the stand-in plug-ins)
 * @param loader the loader of that file, whose own resources the plugin reads (null for the stand-ins)
 */
public record PluginInit(StandinServer server, PluginMeta meta, File dataFolder, File file, URLClassLoader loader,
        Logger logger) {
    static final ThreadLocal<PluginInit> NEXT = new ThreadLocal<>();

    /** Takes the pending init; a JavaPlugin not created by the server's loader has none. */
    public static PluginInit take() {
        PluginInit i = NEXT.get();
        if (i == null) throw new IllegalStateException("JavaPlugin requires to be created by the server's plugin loader");
        NEXT.remove();
        return i;
    }
}
