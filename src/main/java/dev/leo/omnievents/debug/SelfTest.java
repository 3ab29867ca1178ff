package dev.leo.omnievents.debug;

import dev.leo.omnievents.data.ObjectData;
import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.text.TextFormat;
import dev.leo.omnievents.util.Durations;
import dev.leo.omnievents.util.Versions;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /omni selftest}: comprueba las piezas del motor que no necesitan
 * mundo. Nada lanza: una comprobación que lanza es un resultado fallido.
 */
public final class SelfTest {

    /** Una comprobación: su nombre, si pasó y el detalle (o qué falló). */
    public record Result(String name, boolean ok, String detail) {}

    /** Contexto sin evento: toda raíz es nula. */
    private static final EvalContext EMPTY = name -> null;

    private SelfTest() {}

    /** Expresiones, plantillas, duraciones, versiones y formato de texto. */
    public static List<Result> run() {
        return List.of(
                check("expresiones", () -> all(
                        eq("1 + 2 * 3", expr("1 + 2 * 3"), 7.0),
                        eq("(1 + 2) * 3", expr("(1 + 2) * 3"), 9.0),
                        eq("10 % 4", expr("10 % 4"), 2.0),
                        eq("'a' + 1", expr("'a' + 1"), "a1"),
                        eq("comparación", expr("'10' > 9 && 2 <= 2"), true),
                        eq("~=", expr("'Hola' ~= \"hola\""), true),
                        eq("contains", expr("'piedra' contains 'edr'"), true),
                        eq("in", expr("2 in [1, 2, 3] and !('x' in ['y'])"), true),
                        eq("ternario", expr("1 > 2 ? 'sí' : 'no'"), "no"),
                        eq("funciones", expr("max(1, len('abcd'), 3)"), 4.0),
                        eq("índice", expr("['a', 'b'][1]"), "b"),
                        fails("(1 + ", 6))),
                check("plantillas", () -> all(
                        eq("{…}", Template.compile("Hola {upper('ana')}, \\{x}").render(EMPTY, Template.Mode.RAW),
                                "Hola ANA, {x}"),
                        eq("escape", Template.compile("{'<red>'}").render(EMPTY, Template.Mode.MESSAGE), "\\<red>"))),
                check("duraciones", () -> all(
                        eq("1h30m", Durations.parseMillis("1h30m"), 5_400_000L),
                        eq("20t", Durations.parseMillis("20t"), 1000L),
                        eq("formato", Durations.format(90_000), "1m 30s"),
                        eq("budget", Durations.parseBudgetNanos("200us"), 200_000L))),
                check("versiones", () -> all(
                        eq("orden", Versions.compare("1.10.0", "1.9.2") > 0, true),
                        eq("rango", Versions.satisfies("1.2.0", ">=1.0.0, <2.0.0"), true),
                        eq("fuera de rango", Versions.satisfies("2.0.0", ">=1.0.0, <2.0.0"), false))),
                check("formato de texto", () -> all(
                        eq("legacy", TextFormat.legacyToMini("&cHola"), "<reset><red>Hola"),
                        eq("plano", TextFormat.plain("&aVerde <bold>ya"), "Verde ya"),
                        eq("comando", TextFormat.sanitizeForCommand("a\nb§c"), "a bc"))));
    }

    /** Variables de objeto sobre un ítem suelto: número, texto, booleano, caducidad y borrado. */
    public static List<Result> objectData(ObjectData data) {
        return List.of(check("datos de objeto", () -> {
            ItemStack item = new ItemStack(Material.PAPER);
            data.set(item, "puntos", 5, 0);
            data.set(item, "nombreLargo", "hola", 0);
            data.set(item, "activo", true, System.currentTimeMillis() + 60_000);
            data.set(item, "viejo", 1, 1);
            String r = all(
                    eq("número", data.get(item, "puntos"), 5.0),
                    eq("texto", data.get(item, "nombreLargo"), "hola"),
                    eq("booleano", data.get(item, "activo"), true),
                    eq("caducada", data.get(item, "viejo"), null),
                    eq("ttl", data.ttl(item, "activo") > 50, true));
            for (String k : List.of("puntos", "nombreLargo", "activo", "viejo")) data.set(item, k, null, 0);
            return r != null ? r : all(eq("borrado", item.getItemMeta().getPersistentDataContainer().isEmpty(), true));
        }));
    }

    private static Object expr(String src) {
        return Expression.compile(src).eval(EMPTY);
    }

    /** null si coincide; si no, qué se esperaba. */
    private static String eq(String what, Object got, Object want) {
        return Objects.equals(got, want) ? null : what + ": dio " + got + ", se esperaba " + want;
    }

    /** La expresión debe fallar al compilar, en esa columna. */
    private static String fails(String src, int column) {
        try {
            Expression.compile(src);
            return "'" + src + "' debía fallar";
        } catch (ExprException e) {
            return e.column() == column ? null : "'" + src + "' falló en la columna " + e.column() + ", no en la " + column;
        }
    }

    /** El primer fallo, o null. */
    private static String all(String... failures) {
        for (String f : failures) if (f != null) return f;
        return null;
    }

    private static Result check(String name, Supplier<String> body) {
        try {
            String fail = body.get();
            return fail == null ? new Result(name, true, "bien") : new Result(name, false, fail);
        } catch (RuntimeException | LinkageError e) {
            return new Result(name, false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
