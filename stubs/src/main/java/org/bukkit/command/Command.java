// Stand-in for Paper 1.21.4's org.bukkit.command.Command: name, aliases, usage, permission and registration.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command that can be run by a sender. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage;
    private String permission;
    private CommandMap commandMap;

    protected Command(@NotNull String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    /** Runs the command, returning true if it was used correctly. */
    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel,
            @NotNull String[] args);

    /** By default suggests the names of the online players that start with the last argument. */
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
            @NotNull String[] args) throws IllegalArgumentException {
        List<String> out = new ArrayList<>();
        if (args.length == 0) return out;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public @NotNull String getName() {
        return name;
    }

    public @Nullable String getPermission() {
        return permission;
    }

    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    /** Tests the permission and tells the sender when it is missing. */
    public boolean testPermission(@NotNull CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage(Component.text("No tienes permiso para usar este comando.", NamedTextColor.RED));
        return false;
    }

    /** True if there is no permission or the target has one of its ';'-separated nodes. */
    public boolean testPermissionSilent(@NotNull CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    public boolean register(@NotNull CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) return false;
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(@NotNull CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) return false;
        this.commandMap = null;
        return true;
    }

    public @NotNull List<String> getAliases() {
        return aliases;
    }

    public @NotNull String getUsage() {
        return usageMessage;
    }

    public @NotNull Command setAliases(@NotNull List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public @NotNull Command setDescription(@NotNull String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public @NotNull Command setUsage(@NotNull String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
