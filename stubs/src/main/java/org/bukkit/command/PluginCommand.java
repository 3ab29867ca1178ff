// Stand-in for Paper 1.21.4's org.bukkit.command.PluginCommand: a plugin.yml command handed to its executor.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command declared by a plugin, run by its executor and completed by its tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(@NotNull String name, @NotNull Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner instanceof CommandExecutor e ? e : null;
    }

    /** Runs the executor; when it returns false the usage is sent, with {@code <command>} as the label. */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.", null);
        }
        if (!testPermission(sender) || executor == null) return true;
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), e);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return ok;
    }

    /** Asks the tab completer (or the executor if it completes too); null falls back to player names. */
    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
            @NotNull String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = null;
        if (c != null) {
            try {
                out = c.onTabComplete(sender, this, alias, args);
            } catch (Throwable e) {
                throw new CommandException("Unhandled exception during tab completion for command '/" + alias
                        + "' in plugin " + owningPlugin.getName(), e);
            }
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    public @NotNull Plugin getPlugin() {
        return owningPlugin;
    }
}
