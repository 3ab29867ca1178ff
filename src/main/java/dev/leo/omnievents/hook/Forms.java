package dev.leo.omnievents.hook;

import java.util.List;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;

/**
 * Native Bedrock forms ({@code player_send_form}).
 *
 * <p>Callers detect {@link #NONE} when no form backend is present.
 */
public interface Forms {

    /** Buttons may carry an image: a URL (starting with http) or a texture path. */
    record Button(String text, String image) {}

    boolean isBedrock(Player player);

    /**
     * Opens a simple form. Returns false if it could not be sent.
     * {@code onButton} receives the index of the clicked button.
     */
    boolean send(Player player, String title, String content, List<Button> buttons,
                 IntConsumer onButton, Runnable onClose);

    /** No backend: nobody is Bedrock, forms never open. */
    Forms NONE = new Forms() {
        @Override public boolean isBedrock(Player p) { return false; }
        @Override public boolean send(Player p, String t, String c, List<Button> b,
                                      IntConsumer onButton, Runnable onClose) { return false; }
    };
}
