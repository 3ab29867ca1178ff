package dev.leo.omnievents.api;

import dev.leo.omnievents.OmniEvents;

/**
 * Entrada para otros plugins: da el OmniEvents en marcha, cuyos
 * {@code actions()}, {@code rules()}, {@code data()}... son públicos.
 */
public final class OmniEventsAPI {

    private static volatile OmniEvents plugin;

    private OmniEventsAPI() {}

    /** Lo llama OmniEvents al activarse. */
    public static void init(OmniEvents p) {
        plugin = p;
    }

    /** El plugin activo, o null si OmniEvents no está activo. */
    public static OmniEvents get() {
        OmniEvents p = plugin;
        return p != null && p.isEnabled() ? p : null;
    }
}
