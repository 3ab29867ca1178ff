// Stand-in server: CommandMap keeping the known commands by label, prefix:label and alias.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Commands by lower-case label; a label owned by a command's own name is never taken by another. */
public final class StandinCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName().toLowerCase(Locale.ROOT).trim(), command, false, prefix);
        // An alias that loses its label stays in the command's alias list here, whereas Bukkit's
        // SimpleCommandMap removes it from that list.
        for (String alias : command.getAliases()) register(alias.toLowerCase(Locale.ROOT).trim(), command, true, prefix);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String prefix) {
        known.put(prefix + ":" + label, command);
        Command old = known.get(label);
        // Unlike SimpleCommandMap, this stub never calls setLabel: a command that wins its name
        // keeps its old label, and one that loses gets no "prefix:name" label.
        if (old != null && (isAlias || old.getName().equalsIgnoreCase(label))) return false;
        known.put(label, command);
        return true;
    }

    /** Runs the command line (without '/'); false if no command has that label. */
    @Override
    public boolean dispatch(CommandSender sender, String cmdLine) throws CommandException {
        String[] args = cmdLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing '" + cmdLine + "' in " + target.getName(), e);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Completes a command's label (no space yet) or its last argument; null if there is no such command. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space < 0) {
            List<String> out = new ArrayList<>();
            String slash = sender instanceof Player ? "/" : "";
            known.forEach((label, c) -> {
                if (label.startsWith(cmdLine.toLowerCase(Locale.ROOT)) && c.testPermissionSilent(sender)) {
                    out.add(slash + label);
                }
            });
            out.sort(String.CASE_INSENSITIVE_ORDER);
            return out;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
