package dev.leo.omnievents.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Las sugerencias de autocompletado que cambia la acción tab_complete. */
public final class TabCompletions {

    private TabCompletions() {
    }

    /** La palabra a medio escribir: lo que sigue al último espacio (sin la barra del comando). */
    public static String last(String buffer) {
        String b = buffer.substring(buffer.lastIndexOf(' ') + 1);
        return b.startsWith("/") && buffer.indexOf(' ') < 0 ? b.substring(1) : b;
    }

    /**
     * set deja solo las de {@code items} y add las suma (las dos, solo las que empiezan
     * por {@code last}, sin distinguir mayúsculas; set las ordena); remove quita las de
     * {@code items} y clear las borra todas.
     */
    public static List<String> apply(String mode, List<String> completions, List<String> items, String last) {
        String typed = last.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        switch (mode) {
            case "set", "add" -> {
                if (mode.equals("add")) out.addAll(completions);
                for (String s : items)
                    if (s.toLowerCase(Locale.ROOT).startsWith(typed) && !out.contains(s)) out.add(s);
                if (mode.equals("set")) out.sort(String.CASE_INSENSITIVE_ORDER);
            }
            case "remove" -> {
                for (String s : completions)
                    if (items.stream().noneMatch(s::equalsIgnoreCase)) out.add(s);
            }
            default -> { }
        }
        return out;
    }
}
