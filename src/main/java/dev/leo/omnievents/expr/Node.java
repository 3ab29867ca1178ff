/*
 * Holds the expression tree: each node computes a value from an EvalContext, rebuilds its own
 * source text, and can explain how it got its result. Composite nodes evaluate their children
 * recursively, most of them left to right. Values supplies conversion, truthiness and loose
 * comparison, and Properties supplies reading and invoking on objects. Op applies the binary
 * operators and keeps a compiled-regex cache that is shared across threads.
 */
package dev.leo.omnievents.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Nodo de la expresión. Se evalúa contra el {@link EvalContext} del evento.
 */
public sealed interface Node {

    Object eval(EvalContext ctx);

    /** Fragmento de código que representa este nodo. */
    String text();

    /** Como {@link #eval}, pero deja dicho qué pasó para la explicación. */
    default String explain(EvalContext ctx) {
        // The default explanation evaluates once and shows only the final value; Not, And, Or and
        // Binary override it to show their sub-steps as well.
        return text() + " → " + show(eval(ctx));
    }

    /**
     * Strings are quoted here without escaping, unlike Literal.text, so the output is for display
     * and cannot be parsed back.
     */
    static String show(Object v) {
        if (v == null) return "nulo";
        if (v instanceof String s) return "'" + s + "'";
        return Values.str(v);
    }

    // ---- hojas ----

    record Literal(Object value) implements Node {
        public Object eval(EvalContext ctx) {
            return value;
        }

        public String text() {
            // Escapes single quotes so the text can be read back as source: the value it's becomes
            // 'it\'s'.
            return value instanceof String s ? "'" + s.replace("'", "\\'") + "'" : show(value);
        }
    }

    record ListNode(List<Node> items) implements Node {
        public Object eval(EvalContext ctx) {
            // A new list is built on every evaluation, with items evaluated in order and left
            // unnormalized.
            List<Object> out = new ArrayList<>(items.size());
            for (Node n : items) out.add(n.eval(ctx));
            return out;
        }

        public String text() {
            return "[" + String.join(", ", items.stream().map(Node::text).toList()) + "]";
        }
    }

    /** Una palabra suelta: se resuelve contra el contexto del evento. */
    record Ident(String name) implements Node {
        public Object eval(EvalContext ctx) {
            // Unlike VarRef, the resolved value passes through Values.normalize.
            return Values.normalize(ctx.resolve(name));
        }

        public String text() {
            return name;
        }
    }

    /** {@code pvar.nombre} / {@code gvar.nombre}. */
    record VarRef(Scope scope, String name) implements Node {
        public Object eval(EvalContext ctx) {
            // The variable's value is returned as stored, without normalization.
            return ctx.getVar(scope, name);
        }

        public String text() {
            return scope.prefix + "." + name;
        }
    }

    /**
     * {@code objeto.data.clave} — el dato guardado en un objeto, leído sobre el
     * objeto ya resuelto.
     */
    record DataRef(Node target, String name) implements Node {
        public Object eval(EvalContext ctx) {
            Object t = target.eval(ctx);
            // A null target short-circuits, so neither the context nor Properties ever sees null
            // here.
            if (t == null) return null;
            // Primero el dato que el contexto guarda para el objeto.
            Object v = ctx.objectVar(t, name);
            // Only the NOT_OBJECT sentinel, compared by identity, triggers the fallback; a null
            // returned by objectVar is treated as a real answer and returned.
            if (v != EvalContext.NOT_OBJECT) return Values.normalize(v);
            // Si no, se lee la propiedad "data" del objeto y de ahí la clave.
            return Properties.get().read(Properties.get().read(t, "data"), name);
        }

        public String text() {
            return target.text() + ".data." + name;
        }
    }

    /** {@code %nombre%} — resuelto por el contexto; si es numérico, como número. */
    record Placeholder(String raw) implements Node {
        public Object eval(EvalContext ctx) {
            // When the resolved value converts to a number it is returned as a Double; for
            // example, a resolved "20" compares numerically as 20.0. Otherwise the raw value is
            // kept.
            Object v = ctx.placeholder(raw, null);
            Double d = Values.toNumberOrNull(v);
            return d != null ? d : v;
        }

        public String text() {
            return raw;
        }
    }

    // ---- acceso ----

    /** {@code jugador.mundo} / {@code jugador.vida}. */
    record Prop(Node target, String name) implements Node {
        public Object eval(EvalContext ctx) {
            // The target's value is passed on even when null, so Properties.read decides the null
            // case.
            return Properties.get().read(target.eval(ctx), name);
        }

        public String text() {
            return target.text() + "." + name;
        }
    }

    record Index(Node target, Node index) implements Node {
        public Object eval(EvalContext ctx) {
            Object t = target.eval(ctx);
            // Both sides are evaluated before the null check, so the index is evaluated even when
            // the target is null.
            Object i = index.eval(ctx);
            if (t == null) return null;
            if (t instanceof Map<?, ?> m) {
                // String indexes are used as map keys unchanged; any other index is first
                // converted with Values.str.
                Object v = m.get(i instanceof String ? i : Values.str(i));
                return Values.normalize(v);
            }
            if (t instanceof String s) {
                int k = (int) Values.num(i);
                // Negative indexes count from the end: "abc"[-1] gives k = -1 + 3 = 2 and returns
                // "c". Fractional indexes are truncated by the int cast, and out-of-range indexes
                // give null.
                if (k < 0) k += s.length();
                return k >= 0 && k < s.length() ? String.valueOf(s.charAt(k)) : null;
            }
            // Only a numeric index takes the list path; the target is converted with Values.list.
            if (Values.isNumeric(i)) {
                List<Object> l = Values.list(t);
                int k = (int) Values.num(i);
                if (k < 0) k += l.size();
                return k >= 0 && k < l.size() ? Values.normalize(l.get(k)) : null;
            }
            // `objeto[clave]` reutiliza el mismo camino de lectura que `objeto.clave`.
            return Properties.get().read(t, Values.str(i));
        }

        public String text() {
            return target.text() + "[" + index.text() + "]";
        }
    }

    // ---- funciones ----

    record Call(String name, Functions.Def def, List<Node> args) implements Node {
        public Object eval(EvalContext ctx) {
            // Lazy functions receive the unevaluated Node objects, so they control whether and
            // when each argument is evaluated; their result is not normalized.
            if (def.lazy()) return def.impl().call(ctx, args.toArray());
            Object[] vals = new Object[args.size()];
            for (int i = 0; i < vals.length; i++) vals[i] = args.get(i).eval(ctx);
            // Eager arguments are evaluated left to right before the call, and the result is
            // normalized.
            return Values.normalize(def.impl().call(ctx, vals));
        }

        public String text() {
            return name + "(" + String.join(", ", args.stream().map(Node::text).toList()) + ")";
        }
    }

    /** {@code objeto.metodo(args)} — llamada a un método del objeto. */
    record MethodCall(Node target, String name, List<Node> args) implements Node {
        public Object eval(EvalContext ctx) {
            Object t = target.eval(ctx);
            Object[] vals = new Object[args.size()];
            for (int i = 0; i < vals.length; i++) vals[i] = args.get(i).eval(ctx);
            // The target is not null-checked and the result is not normalized; both are left to
            // Properties.invoke.
            return Properties.get().invoke(t, name, vals);
        }

        public String text() {
            return target.text() + "." + name + "(" + String.join(", ",
                    args.stream().map(Node::text).toList()) + ")";
        }
    }

    // ---- lógica y operaciones ----

    record Not(Node operand) implements Node {
        public Object eval(EvalContext ctx) {
            // Always yields a Boolean based on the operand's truthiness, never the operand itself.
            return !Values.truthy(operand.eval(ctx));
        }

        public String text() {
            return "!" + operand.text();
        }

        public String explain(EvalContext ctx) {
            return "!(" + operand.explain(ctx) + ") → " + show(eval(ctx));
        }
    }

    record Neg(Node operand) implements Node {
        public Object eval(EvalContext ctx) {
            // Always yields a double through Values.num.
            return -Values.num(operand.eval(ctx));
        }

        public String text() {
            return "-" + operand.text();
        }
    }

    /** Cortocircuito: si el izquierdo es falso, el derecho NO se evalúa. */
    record And(Node left, Node right) implements Node {
        public Object eval(EvalContext ctx) {
            // Yields a Boolean rather than either operand's value, and the right side is skipped
            // when the left is falsy.
            return Values.truthy(left.eval(ctx)) && Values.truthy(right.eval(ctx));
        }

        public String text() {
            return "(" + left.text() + " && " + right.text() + ")";
        }

        public String explain(EvalContext ctx) {
            // The left side is evaluated here and again inside left.explain, and the right side
            // both in its own explain and in eval, so operands with side effects run more than
            // once when explaining.
            boolean l = Values.truthy(left.eval(ctx));
            if (!l) return "(" + left.explain(ctx) + ") && … → false";
            return "(" + left.explain(ctx) + ") && (" + right.explain(ctx)
                    + ") → " + show(eval(ctx));
        }
    }

    record Or(Node left, Node right) implements Node {
        public Object eval(EvalContext ctx) {
            // Yields a Boolean, and the right side is skipped when the left is truthy.
            return Values.truthy(left.eval(ctx)) || Values.truthy(right.eval(ctx));
        }

        public String text() {
            return "(" + left.text() + " || " + right.text() + ")";
        }

        public String explain(EvalContext ctx) {
            boolean l = Values.truthy(left.eval(ctx));
            if (l) return "(" + left.explain(ctx) + ") || … → true";
            return "(" + left.explain(ctx) + ") || (" + right.explain(ctx)
                    + ") → " + show(eval(ctx));
        }
    }

    record Ternary(Node cond, Node then, Node otherwise) implements Node {
        public Object eval(EvalContext ctx) {
            // Only the chosen branch is evaluated, and its value is returned unnormalized.
            return Values.truthy(cond.eval(ctx)) ? then.eval(ctx) : otherwise.eval(ctx);
        }

        public String text() {
            return "(" + cond.text() + " ? " + then.text() + " : " + otherwise.text() + ")";
        }
    }

    /** Operación binaria. {@code negated} conecta {@code a !contains b}, {@code a !equals b}. */
    record Binary(Op op, boolean negated, Node left, Node right) implements Node {
        public Object eval(EvalContext ctx) {
            // Both sides are always evaluated, left first. A negated operator coerces the result
            // through truthiness, so a !contains b yields the Boolean opposite of contains.
            Object r = op.apply(left.eval(ctx), right.eval(ctx));
            return negated ? !Values.truthy(r) : r;
        }

        public String text() {
            return left.text() + " " + (negated ? "!" : "") + op.symbol + " " + right.text();
        }

        public String explain(EvalContext ctx) {
            Object l = left.eval(ctx);
            Object r = right.eval(ctx);
            Object res = op.apply(l, r);
            if (negated) res = !Values.truthy(res);
            // Literals show only their text; other operands also show their evaluated value,
            // giving output like jugador.vida (value) > 10 → true.
            String ls = left instanceof Literal ? left.text() : left.text() + " (" + show(l) + ")";
            String rs = right instanceof Literal ? right.text() : right.text() + " (" + show(r) + ")";
            return ls + " " + (negated ? "!" : "") + op.symbol + " " + rs + " → " + show(res);
        }
    }

    enum Op {
        EQ("=="), NE("!="), IEQ("~="), INE("!~="),
        LT("<"), LE("<="), GT(">"), GE(">="),
        CONTAINS("contains"), STARTS("startsWith"), ENDS("endsWith"), MATCHES("matches"),
        IN("in"),
        ADD("+"), SUB("-"), MUL("*"), DIV("/"), MOD("%");

        /**
         * The symbol appears in text() and explain(); for word operators it is the word itself.
         */
        public final String symbol;

        Op(String symbol) {
            this.symbol = symbol;
        }

        public Object apply(Object a, Object b) {
            return switch (this) {
                case EQ -> Values.looseEquals(a, b);
                case NE -> !Values.looseEquals(a, b);
                // Both sides are converted with Values.str, so the comparison is made on string
                // forms.
                case IEQ -> Values.str(a).equalsIgnoreCase(Values.str(b));
                case INE -> !Values.str(a).equalsIgnoreCase(Values.str(b));
                case LT -> cmp(a, b, c -> c < 0);
                case LE -> cmp(a, b, c -> c <= 0);
                case GT -> cmp(a, b, c -> c > 0);
                case GE -> cmp(a, b, c -> c >= 0);
                case CONTAINS -> contains(a, b);
                // A null left side is false outright; the right side is converted with Values.str
                // even when it is null.
                case STARTS -> a != null && Values.str(a).startsWith(Values.str(b));
                case ENDS -> a != null && Values.str(a).endsWith(Values.str(b));
                // Requires the whole string to match, because it uses matches() rather than
                // find(). The pattern comes from the right side through the shared cache.
                case MATCHES -> a != null && regex(Values.str(b)).matcher(Values.str(a)).matches();
                // The operands are swapped, so a in b means contains(b, a).
                case IN -> contains(b, a);
                case ADD -> add(a, b);
                case SUB -> Values.num(a) - Values.num(b);
                case MUL -> Values.num(a) * Values.num(b);
                case DIV -> {
                    double d = Values.num(b);
                    // Division by zero, including -0.0, throws instead of producing Infinity or
                    // NaN.
                    if (d == 0) throw new ExprException("División entre cero");
                    yield Values.num(a) / d;
                }
                case MOD -> {
                    double d = Values.num(b);
                    if (d == 0) throw new ExprException("Módulo entre cero");
                    // Java's double % keeps the dividend's sign: -7 % 3 gives -1.0.
                    yield Values.num(a) % d;
                }
            };
        }

        private static boolean cmp(Object a, Object b, IntPredicate p) {
            // A null from Values.compare means the values are incomparable, so every ordering test
            // is false: both a < b and a >= b give false.
            Integer c = Values.compare(a, b);
            return c != null && p.test(c);
        }

        private static Object add(Object a, Object b) {
            // Values are added as numbers only when both are numeric and at least one is not a
            // String, so two numeric-looking strings are joined as text instead of summed.
            if (Values.isNumeric(a) && Values.isNumeric(b)
                    && (!(a instanceof String) || !(b instanceof String))) {
                return Values.num(a) + Values.num(b);
            }
            // Un número sumado a nulo queda igual.
            if (a instanceof Number && b == null) return a;
            if (b instanceof Number && a == null) return b;
            // The list case is checked only for the left operand. The left list is copied and left
            // unchanged: a second list is concatenated, and any other value, including null, is
            // appended as one element.
            if (a instanceof List<?> la) {
                List<Object> out = new ArrayList<>(la);
                if (b instanceof List<?> lb) out.addAll(lb);
                else out.add(b);
                return out;
            }
            // All remaining cases join the Values.str forms, including a list on the right with a
            // non-list on the left.
            return Values.str(a) + Values.str(b);
        }

        static boolean contains(Object container, Object item) {
            if (container == null) return false;
            // For maps, only keys are searched, and they are compared case-insensitively by their
            // string forms.
            if (container instanceof Map<?, ?> m) {
                String k = Values.str(item);
                for (Object key : m.keySet()) if (Values.str(key).equalsIgnoreCase(k)) return true;
                return false;
            }
            if (container instanceof Collection<?> c) {
                // Collection elements are normalized before loose comparison, so an element can
                // match a differently typed equal value.
                for (Object o : c) if (Values.looseEquals(Values.normalize(o), item)) return true;
                return false;
            }
            // Any other container is searched as a substring of its string form.
            return Values.str(container).contains(Values.str(item));
        }

        /**
         * The cache is keyed by pattern source, unbounded, and safe for concurrent callers.
         */
        private static final Map<String, Pattern> REGEX = new ConcurrentHashMap<>();

        static Pattern regex(String p) {
            // When compilation fails, computeIfAbsent stores nothing and rethrows, so an invalid
            // pattern is recompiled and fails again on every use.
            return REGEX.computeIfAbsent(p, k -> {
                try {
                    return Pattern.compile(k);
                } catch (PatternSyntaxException e) {
                    throw new ExprException("Expresión regular inválida: " + e.getDescription());
                }
            });
        }

        static Op byWord(String w) {
            // Words are matched case-insensitively with Locale.ROOT, and "equals" maps to the
            // loose EQ. Unknown words return null, so callers must check for it.
            return switch (w.toLowerCase(Locale.ROOT)) {
                case "contains" -> CONTAINS;
                case "startswith" -> STARTS;
                case "endswith" -> ENDS;
                case "matches" -> MATCHES;
                case "in" -> IN;
                case "equals" -> EQ;
                case "equalsignorecase" -> IEQ;
                default -> null;
            };
        }
    }
}
