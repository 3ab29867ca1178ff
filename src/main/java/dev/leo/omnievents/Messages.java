package dev.leo.omnievents;

import dev.leo.omnievents.text.TextFormat;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;

/** Textos: messages.yml sobre el default empacado y {prefix}. */
public final class Messages {
    private final YamlConfiguration own;
    private final YamlConfiguration defaults;

    public Messages(OmniEvents plugin) {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        own = YamlConfiguration.loadConfiguration(f);
        YamlConfiguration d = new YamlConfiguration();
        // If the packaged messages.yml is missing, getResource returns null and the reader
        // constructor throws; the catch leaves `defaults` as an empty configuration.
        try (var r = new InputStreamReader(plugin.getResource("messages.yml"), StandardCharsets.UTF_8)) {
            d = YamlConfiguration.loadConfiguration(r);
        } catch (Exception ignored) {}
        defaults = d;
    }

    public String raw(String key) {
        String v = own.getString(key);
        // The server's file wins over the packaged one. A key missing from both shows a red notice
        // naming the key instead of failing.
        return v != null ? v : defaults.getString(key, "<red>Falta el mensaje '" + key + "'");
    }

    /**
     * Componente MiniMessage con {prefix} y los pares {variable} → valor. Los códigos legacy se
     * traducen antes de meter los valores, que van escapados: un valor no formatea el mensaje.
     */
    public Component get(String key, Object... args) {
        // The prefix goes in before the legacy translation, so legacy codes inside the prefix are
        // translated too.
        String s = TextFormat.legacyToMini(raw(key).replace("{prefix}", raw("prefix")));
        // Arguments are name/value pairs, so a trailing unpaired argument is ignored. For example,
        // ("player", "Ana") replaces {player} with the escaped "Ana".
        for (int i = 0; i + 1 < args.length; i += 2) {
            s = s.replace("{" + args[i] + "}",
                    TextFormat.escapeForMessage(String.valueOf(args[i + 1])));
        }
        return MiniMessage.miniMessage().deserialize(s);
    }
}
