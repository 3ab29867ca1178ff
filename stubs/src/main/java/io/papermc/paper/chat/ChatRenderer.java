// Stand-in for Paper 1.21.4's io.papermc.paper.chat.ChatRenderer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Renders a chat message for one viewer. */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The vanilla look, {@code <name> message}. */
    static ChatRenderer defaultRenderer() {
        // Literal text here; Paper renders a translatable chat.type.text.
        return (source, name, message, viewer) ->
                Component.text("<").append(name).append(Component.text("> ")).append(message);
    }
}
