package dev.leo.omnievents.menu;

import dev.leo.omnievents.action.ItemSpec;
import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.text.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Un menú cargado. Título, {@code view:} y textos son {@link Template}; la apertura, el cierre y
 * las acciones de clic son reglas.
 *
 * <p>Clics: {@code left_click}, {@code right_click}, {@code shift_click}, o el {@code click}
 * genérico (cae a él si no hay regla específica).
 *
 * <p>{@code view:} se evalúa al abrir y al volver a dibujarse, no en vivo.
 */
public final class Menu {

    /** Las claves de clic que reconoce un ítem. */
    public static final List<String> CLICK_KEYS = List.of(
            "left_click", "right_click", "shift_click", "click");

    /** Un ítem: dónde, cómo, cuándo se ve, y qué hace al clic. */
    public record Item(
            String key,
            List<Integer> slots,
            ItemSpec spec,
            Expression view,
            Map<String, Rule> clicks,
            Set<String> closing,
            // solo para los bedrock: el texto del botón y su imagen
            Template button,
            String image) {

        /** La regla de ese clic: la de su tipo, y si no la genérica. {@code null} si no hay ninguna. */
        public Rule clickFor(String type) {
            String especifica = switch (type) {
                case "left", "bedrock" -> "left_click";
                case "right" -> "right_click";
                case "shift_left", "shift_right" -> "shift_click";
                default -> null;
            };
            // "bedrock": si hay regla "click" genérica, gana sobre left_click.
            if (type.equals("bedrock") && clicks.containsKey("click")) {
                return clicks.get("click");
            }
            Rule r = especifica == null ? null : clicks.get(especifica);
            return r != null ? r : clicks.get("click");
        }

        /** Si ese clic cierra el menú: lo dice la clave de su regla. */
        public boolean closes(String type) {
            Rule par = clickFor(type);
            if (par == null) {
                return false;
            }
            for (var e : clicks.entrySet()) {
                if (e.getValue() == par) {
                    return closing.contains(e.getKey());
                }
            }
            return false;
        }
    }

    private final String nombre;
    private final String file;
    private final String pack;
    private final Template titulo;
    private final int rows;
    private final ItemSpec relleno;
    private final Rule abrir;
    private final Rule cerrar;
    private final boolean bedrock;
    /** {@code content:} del form simple bedrock (nullable). */
    private final Template bedrockContent;
    private final List<Item> items;

    public Menu(
            String nombre,
            String file,
            String pack,
            Template titulo,
            int rows,
            ItemSpec relleno,
            Rule abrir,
            Rule cerrar,
            boolean bedrock,
            Template bedrockContent,
            List<Item> items) {
        this.nombre = nombre;
        this.file = file;
        this.pack = pack;
        this.titulo = titulo;
        this.rows = rows;
        this.relleno = relleno;
        this.abrir = abrir;
        this.cerrar = cerrar;
        this.bedrock = bedrock;
        this.bedrockContent = bedrockContent;
        this.items = List.copyOf(items);
    }

    public String name() {
        return nombre;
    }

    public String file() {
        return file;
    }

    public String pack() {
        return pack;
    }

    public Template title() {
        return titulo;
    }

    public int rows() {
        return rows;
    }

    public int size() {
        return rows * 9;
    }

    public ItemSpec fill() {
        return relleno;
    }

    public Rule open() {
        return abrir;
    }

    public Rule close() {
        return cerrar;
    }

    public boolean bedrock() {
        return bedrock;
    }

    /** {@code content:} del form simple bedrock, o {@code null}. */
    public Template bedrockContent() {
        return bedrockContent;
    }

    public List<Item> items() {
        return items;
    }

    /** Todas las reglas del menú: las suyas, y las de cada clic de cada ítem. */
    public List<Rule> rules() {
        List<Rule> out = new ArrayList<>();
        out.add(abrir);
        out.add(cerrar);
        for (Item it : items) {
            for (Rule r : it.clicks.values()) {
                if (!out.contains(r)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * Qué ítem se ve en qué slot, con este contexto. Pura: ni crea items ni toca bukkit. El primer
     * ítem que lo pide se queda con el slot. Un {@code view:} que falla esconde su ítem y avisa por
     * {@code errorView}.
     */
    public Map<Integer, Item> layout(EvalContext ctx, BiConsumer<Item, RuntimeException> errorView) {
        Map<Integer, Item> out = new TreeMap<>();
        for (Item it : items) {
            if (it.view != null) {
                boolean visible;
                try {
                    visible = Values.truthy(it.view.eval(ctx));
                } catch (RuntimeException e) {
                    errorView.accept(it, e);
                    continue;
                }
                if (!visible) {
                    continue;
                }
            }
            for (int s : it.slots) {
                out.putIfAbsent(s, it);
            }
        }
        return out;
    }

    /**
     * Los ítems del layout que tienen regla para el clic bedrock. Los que no, no entran en el
     * form.
     */
    public static List<Item> buttons(Map<Integer, Item> layout) {
        List<Item> out = new ArrayList<>();
        for (Item it : layout.values()) {
            if (it.clickFor("bedrock") != null && !out.contains(it)) {
                out.add(it);
            }
        }
        return out;
    }

    /**
     * El texto de un botón de form: su {@code bedrock:}, sin color. Un botón sin
     * {@code bedrock:} cae a su {@code name:}. Si el ítem ni tiene {@code name}, usa
     * su material, y si tampoco lo tiene, su llave del yaml.
     */
    public static String buttonText(Item it, EvalContext ctx) {
        Template t = it.button != null ? it.button : it.spec.name();
        if (t == null) {
            return it.spec.material() == null ? it.key : it.spec.material().render(ctx, Template.Mode.RAW);
        }
        return PlainTextComponentSerializer.plainText().serialize(t.component(ctx));
    }

    /** Qué tipo de clic es el de bukkit, o {@code null} si no es uno de los reconocidos. */
    public static String clickType(String bukkit) {
        return switch (bukkit) {
            case "LEFT" -> "left";
            case "RIGHT" -> "right";
            case "SHIFT_LEFT" -> "shift_left";
            case "SHIFT_RIGHT" -> "shift_right";
            case "MIDDLE" -> "middle";
            case "NUMBER_KEY", "SWAP_OFFHAND" -> "number";
            case "DROP", "CONTROL_DROP" -> "drop";
            default -> null;
        };
    }
}
