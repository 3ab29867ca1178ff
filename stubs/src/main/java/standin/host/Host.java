// Stand-in host: starts the stand-in server with its plug-ins and plays console, player and tick lines.
package standin.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.server.StandinServer;

/**
 * {@code java -cp <stand-in jar + deps> standin.host.Host --dir DIR --plugin JAR_OR_CLASSES_DIR
 * [--with Vault,PlaceholderAPI,WorldGuard,floodgate]}, then lines on standard input: a console command,
 * {@code join NAME}, {@code quit NAME}, {@code NAME: text} (chat, or a command if text starts with /),
 * {@code tick N}; {@code op NAME} is the server's own console command. At the end of input the plug-ins are
 * disabled. Tests use {@link #start}, {@link #run} and {@link #stop} in-process, on one thread.
 */
public final class Host {
    private static final Pattern CHAT = Pattern.compile("(\\w{1,16}): (.*)");
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
    private final StandinServer server;

    private Host(Path dir) {
        server = new StandinServer(dir, out);
    }

    /** Starts a server in that folder, enables the named stand-in plug-ins and then the plug-in. */
    public static Host start(Path serverDir, Path plugin, String... standins) throws Exception {
        Host h = new Host(serverDir);
        for (String s : standins) h.server.pluginManager().loadStandin(s);
        h.server.pluginManager().enablePlugin(h.server.pluginManager().loadPlugin(plugin));
        h.server.scheduler().awaitAsync();
        return h;
    }

    public StandinServer server() {
        return server;
    }

    /** What was printed since the last call (start-up output after {@link #start}). */
    public String output() {
        synchronized (out) {
            String s = buf.toString(StandardCharsets.UTF_8);
            buf.reset();
            return s;
        }
    }

    /** Plays one line and returns what it printed, once the async work it started has finished. */
    public String run(String line) {
        String[] w = line.strip().split(" ", 2);
        Matcher chat = CHAT.matcher(line.strip());
        try {
            if (w.length == 2 && w[0].equals("join")) server.join(w[1]);
            else if (w.length == 2 && w[0].equals("quit")) server.quit(w[1]);
            else if (w.length == 2 && w[0].equals("tick")) server.tick(Integer.parseInt(w[1]));
            else if (chat.matches()) server.chat(chat.group(1), chat.group(2));
            else if (!line.isBlank()) server.command(server.getConsoleSender(), line.strip());
        } catch (RuntimeException e) {
            server.out("host", e.toString());
        }
        server.scheduler().awaitAsync();
        return output();
    }

    /** Disables the plug-ins and stops the server; returns what that printed. */
    public String stop() {
        server.stop();
        return output();
    }

    public static void main(String[] args) throws Exception {
        Path dir = null;
        Path plugin = null;
        List<String> with = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--plugin" -> plugin = Path.of(args[i + 1]);
                case "--with" -> with.addAll(List.of(args[i + 1].split(",")));
                default -> dir = null;
            }
        }
        if (dir == null || plugin == null || args.length % 2 != 0) {
            System.err.println("Usage: standin.host.Host --dir DIR --plugin JAR_OR_CLASSES_DIR"
                    + " [--with Vault,PlaceholderAPI,WorldGuard,floodgate]");
            System.exit(2);
        }
        Host h = start(dir, plugin, with.toArray(new String[0]));
        System.out.print(h.output());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) System.out.print(h.run(line));
        System.out.print(h.stop());
        System.out.flush();
    }
}
