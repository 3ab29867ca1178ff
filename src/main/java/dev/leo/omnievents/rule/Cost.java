package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionException;
import dev.leo.omnievents.action.Purse;
import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * El bloque {@code cost:} de una regla: lo que el jugador gasta al usarla —dinero, niveles, experiencia, items o
 * una variable de jugador o global—; p. ej. {@code cost: { money: 500 }}.
 */
public final class Cost {

    /** Qué lleva el cobro. */
    public enum Kind { MONEY, LEVELS, EXP, ITEMS, VAR }

    /** Las claves de primer nivel del bloque {@code cost:}. */
    public static final List<String> KEYS = List.of("money", "levels", "exp", "items");

    /** Las formas con ámbito del costo: {@code pvar.x: 50} y {@code gvar.x: 50}. */
    private static final Pattern VAR = Pattern.compile("^(pvar|gvar)\\.([A-Za-z0-9_\\-]+)$");

    /** Una parte del costo, compilada. */
    public record Part(String key, Kind kind, Expression amount, Template material, Template itemAmount,
                       Scope scope, String var) {
        /** ¿Necesita un jugador al que cobrárselo? Solo una variable global se cobra sin jugador. */
        public boolean needsPlayer() {
            return kind != Kind.VAR || scope != Scope.GLOBAL;
        }
    }

    private final List<Part> parts;

    /** Una parte ya evaluada: la cantidad pedida y lo que el jugador tiene. */
    public record Line(Part part, String material, double amount, double have) {
        public boolean ok() {
            return have >= amount;
        }

        public String key() {
            return part.key;
        }
    }

    /** El contado de un costo sobre un jugador: las líneas ya evaluadas, y si falta la economía. */
    public record Quote(List<Line> lines, boolean noEconomy) {
        public List<Line> missing() {
            return lines.stream().filter(l -> !l.ok()).toList();
        }

        /** ¿Se puede pagar ahora? Sin economía no hay money que cobrar jamás. */
        public boolean ok() {
            return !noEconomy && missing().isEmpty();
        }
    }

    private Cost(List<Part> parts) {
        this.parts = List.copyOf(parts);
    }

    public List<Part> parts() {
        return parts;
    }

    /** ¿Carga contra la economía ({@code money})? */
    public boolean usesMoney() {
        return parts.stream().anyMatch(p -> p.kind == Kind.MONEY);
    }

    /** ¿Alguna parte necesita un jugador al que cobrársela? */
    public boolean needsPlayer() {
        return parts.stream().anyMatch(Part::needsPlayer);
    }

    /**
     * Compila un bloque {@code cost:}; null si no queda ninguna parte válida. {@code path} es el fragmento al
     * YAML con el que se informan los errores. {@code items:} admite una entrada suelta o una lista; cada entrada
     * se informa con su fragmento indexado.
     */
    public static Cost parse(Object raw, String path, Problems problems) {
        var top = raw instanceof Map<?, ?> mm ? mm : raw instanceof ConfigurationSection s ? s.getValues(false) : null;
        if (top == null) {
            problems.error(path, "cost es un mapa: money, levels, exp, items, pvar.x o gvar.x con su cantidad (p. ej. cost: { money: 500 })");
            return null;
        }
        // Las formas con ámbito pueden venir anidadas (pvar: { reputacion: 50 }, gvar: { loteria: 10 });
        // se aplanan a «pvar.x» para tratarlas igual que la forma suelta.
        var m = new LinkedHashMap<String, Object>();
        top.forEach((k, v) -> {
            Map<?, ?> inner = v instanceof Map<?, ?> im ? im
                    : v instanceof ConfigurationSection is ? is.getValues(false) : null;
            if (inner != null && (k.equals("pvar") || k.equals("gvar"))) {
                inner.forEach((ik, iv) -> m.put(k + "." + ik, iv));
            } else {
                m.put(String.valueOf(k), v);
            }
        });
        var out = new ArrayList<Part>();
        for (var e : m.entrySet()) {
            String key = String.valueOf(e.getKey()).trim();
            String p = path + "." + key;
            var v = e.getValue();
            try {
                var vm = VAR.matcher(key);
                switch (key) {
                    case "money" -> out.add(new Part(key, Kind.MONEY, amount(v, p, false, problems), null, null, null, null));
                    case "levels" -> out.add(new Part(key, Kind.LEVELS, amount(v, p, true, problems), null, null, null, null));
                    case "exp" -> out.add(new Part(key, Kind.EXP, amount(v, p, true, problems), null, null, null, null));
                    case "items" -> {
                        var list = v instanceof List<?> l ? l : List.of(v == null ? "" : v);
                        for (int i = 0; i < list.size(); i++) {
                            var it = item(Values.str(list.get(i)), list.size() > 1 || v instanceof List ? p + "[" + i + "]" : p, problems);
                            if (it != null) out.add(it);
                        }
                    }
                    default -> {
                        if (vm.matches()) {
                            var sc = vm.group(1).equals("pvar") ? Scope.PLAYER : Scope.GLOBAL;
                            out.add(new Part(key, Kind.VAR, amount(v, p, false, problems), null, null, sc, vm.group(2)));
                        } else {
                            var known = new ArrayList<>(KEYS);
                            known.add("pvar.");
                            known.add("gvar.");
                            problems.error(p, "clave desconocida en cost" + Suggest.hint(key, known)
                                    + " (money, levels, exp, items, pvar.x o gvar.x)");
                        }
                    }
                }
            } catch (ExprException ex) {
                problems.error(p, ex.getMessage());
            }
        }
        return out.isEmpty() ? null : new Cost(out);
    }

    /** La cantidad de una parte. Si es constante se valida al cargar: mayor que 0 y, si {@code integer}, entera. */
    private static Expression amount(Object v, String path, boolean integer, Problems problems) throws ExprException {
        if (v == null) throw new ExprException("falta la cantidad");
        var e = Expression.compile(Values.str(v));
        var c = Values.toNumberOrNull(v);
        if (c != null) {
            if (c <= 0.0) problems.error(path, "la cantidad debe ser mayor que 0 (dio " + Values.formatNumber(c) + ")");
            else if (integer && c != Math.floor(c)) problems.error(path, "la cantidad debe ser un número entero");
        }
        return e;
    }

    /** Un item del costo: {@code MATERIAL} o {@code MATERIAL;cantidad}. */
    private static Part item(String text, String path, Problems problems) {
        var parts = text.split(";", 2);
        var mat = Template.compile(parts[0].trim());
        var amt = Template.compile(parts.length > 1 ? parts[1].trim() : "1");
        if (mat.isConstant() && (mat.source().isEmpty() || Material.matchMaterial(mat.source()) == null)) {
            problems.error(path, "material desconocido '" + mat.source() + "' (usa MATERIAL;cantidad, p. ej. \"DIAMOND;3\")");
            return null;
        }
        if (amt.isConstant()) {
            var c = Values.toNumberOrNull(amt.source());
            if (c == null || c <= 0.0 || c != Math.floor(c)) {
                problems.error(path, "la cantidad de " + mat.source() + " debe ser un entero mayor que 0 (dio '" + amt.source() + "')");
                return null;
            }
        }
        return new Part("items", Kind.ITEMS, null, mat, amt, null, null);
    }

    /**
     * Evalúa el costo y cuenta el bolsillo, sin cobrar nada.
     *
     * @throws ActionException si una parte es inválida (material desconocido, cantidad no positiva).
     */
    public Quote quote(EvalContext ctx, Purse purse) {
        var lines = new ArrayList<Line>();
        boolean noEco = false;
        for (var p : parts) {
            String mat = null;
            double n;
            if (p.kind == Kind.ITEMS) {
                mat = p.material.render(ctx, Template.Mode.RAW).trim();
                var m = Material.matchMaterial(mat);
                if (m == null) throw new ActionException("cost.items: material desconocido '" + mat + "'");
                mat = m.name();
                n = Values.num(p.itemAmount.render(ctx, Template.Mode.RAW));
            } else {
                n = Values.num(p.amount.eval(ctx));
            }
            if (!(n > 0.0)) {
                throw new ActionException("cost." + p.key + " dio " + Values.formatNumber(n) + ": la cantidad debe ser mayor que 0");
            }
            if (p.kind != Kind.MONEY && p.kind != Kind.VAR) n = Math.ceil(n); // niveles/exp/items son enteros
            double have = switch (p.kind) {
                case MONEY -> {
                    var b = purse.money();
                    if (b == null) noEco = true;
                    yield b == null ? 0 : b;
                }
                case LEVELS -> purse.levels();
                case EXP -> purse.exp();
                case ITEMS -> purse.count(mat);
                case VAR -> {
                    var cur = purse.var(p.scope, p.var);
                    yield cur == null ? 0 : Values.num(cur); // vacío es «no tiene ninguna», no un error
                }
            };
            lines.add(new Line(p, mat, n, have));
        }
        return new Quote(List.copyOf(lines), noEco);
    }

    /**
     * Cobra las líneas en orden. Si una no se puede cobrar, devuelve lo ya cobrado (en orden inverso) y retorna
     * esa línea; null si se pagó entero. Los fallos al devolver se informan a {@code onRefundError}.
     */
    public Line charge(Quote q, Purse purse, BiConsumer<Line, String> onRefundError) {
        Deque<Runnable> refunds = new ArrayDeque<>();
        Deque<Line> charged = new ArrayDeque<>();
        for (var l : q.lines()) {
            var refund = take(l, purse, onRefundError);
            if (refund == null) {
                while (!refunds.isEmpty()) {
                    var done = charged.pop();
                    try {
                        refunds.pop().run();
                    } catch (RuntimeException e) {
                        onRefundError.accept(done, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                    }
                }
                return l;
            }
            refunds.push(refund);
            charged.push(l);
        }
        return null;
    }

    /** Cobra una línea; devuelve cómo deshacer el cobro, o null si no se pudo cobrar. */
    private static Runnable take(Line l, Purse purse, BiConsumer<Line, String> onRefundError) {
        int n = (int) l.amount;
        switch (l.part.kind) {
            case MONEY -> {
                var b = purse.money();
                if (b != null && !(b < l.amount) && purse.takeMoney(l.amount)) {
                    return () -> {
                        if (!purse.giveMoney(l.amount)) onRefundError.accept(l, "la economía rechazó el depósito");
                    };
                }
                return null;
            }
            case LEVELS -> {
                int cur = purse.levels();
                if (cur < n) return null;
                purse.setLevels(cur - n);
                return () -> purse.setLevels(purse.levels() + n);
            }
            case EXP -> {
                int cur = purse.exp();
                if (cur < n) return null;
                purse.setExp(cur - n);
                return () -> purse.setExp(purse.exp() + n);
            }
            case ITEMS -> {
                var taken = purse.takeItems(l.material, n);
                if (taken == null) return null;
                return () -> purse.giveBack(taken);
            }
            case VAR -> {
                var prev = purse.var(l.part.scope, l.part.var);
                double cur = prev == null ? 0.0 : Values.num(prev);
                if (cur < l.amount) return null;
                purse.setVar(l.part.scope, l.part.var, cur - l.amount);
                return () -> purse.setVar(l.part.scope, l.part.var, prev);
            }
            default -> {
                return null;
            }
        }
    }

    /** Qué falta, en un renglón. */
    public static String missingText(Quote q, Purse purse) {
        var out = new ArrayList<String>();
        if (q.noEconomy()) out.add("dinero (no hay economía)");
        for (var l : q.missing()) {
            if (l.part.kind == Kind.MONEY && q.noEconomy()) continue;
            out.add(describe(l, l.amount - l.have, purse));
        }
        return String.join(", ", out);
    }

    /** Las claves de las partes que faltan, sin repetir. */
    public static List<Object> missingKeys(Quote q) {
        var out = new ArrayList<Object>();
        if (q.noEconomy()) out.add("money");
        for (var l : q.missing()) {
            if (!out.contains(l.key())) out.add(l.key());
        }
        return out;
    }

    /** Nombra {@code n} unidades de la parte de la línea. */
    public static String describe(Line l, double n, Purse purse) {
        String num = Values.formatNumber(Values.round(n, 2));
        return switch (l.part.kind) {
            case MONEY -> (purse == null ? num : purse.formatMoney(n)) + " de dinero";
            case LEVELS -> num + (n == 1.0 ? " nivel" : " niveles");
            case EXP -> num + " de experiencia";
            case ITEMS -> num + " × " + l.material;
            case VAR -> num + " de " + l.part.key;
        };
    }

    public static String checkLine(Line l) {
        String what = l.part.kind == Kind.ITEMS ? "items " + l.material : l.key();
        return (l.ok() ? "✔ " : "✘ ") + "costo " + what + ": "
                + Values.formatNumber(Values.round(l.have, 2)) + " / " + Values.formatNumber(Values.round(l.amount, 2));
    }

    @Override
    public String toString() {
        return parts.stream().map(p -> p.key).toList().toString().toLowerCase(Locale.ROOT);
    }
}
