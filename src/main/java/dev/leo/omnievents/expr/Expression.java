package dev.leo.omnievents.expr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Una expresión compilada y REUTILIZABLE (AST + conjunto de raíces).
 * Compilar una vez; evaluar N veces.
 */
public record Expression(String source, Node root) {

    /* Si hay una colección activa en este thread, cada compile() registra la
     * expresión resultante. */
    private static final ThreadLocal<List<Expression>> COLLECT = new ThreadLocal<>();

    public static Expression compile(String source) {
        Expression e = new Expression(source, Parser.parse(source));
        List<Expression> c = COLLECT.get();
        if (c != null) c.add(e);
        return e;
    }

    /** Inicia la recolección de expresiones compiladas en ESTE thread. */
    public static void startCollecting() { COLLECT.set(new ArrayList<>()); }

    /** Detiene la recolección y entrega lo recogido (vacía si no había). */
    public static List<Expression> stopCollecting() {
        List<Expression> c = COLLECT.get();
        COLLECT.remove();
        return c == null ? List.of() : c;
    }

    /** Raíces alcanzables (todas las ramas). Insertion-ordered, sin duplicados. */
    public Set<String> roots() {
        Set<String> out = new LinkedHashSet<>();
        collect(root, out);
        return out;
    }

    private static void collect(Node n, Set<String> out) {
        switch (n) {
            case Node.Ident i -> out.add(i.name());
            case Node.ListNode l -> l.items().forEach(item -> collect(item, out));
            case Node.Prop p -> collect(p.target(), out);
            case Node.Index i -> { collect(i.target(), out); collect(i.index(), out); }
            case Node.Call c -> c.args().forEach(arg -> collect(arg, out));
            case Node.MethodCall m -> { collect(m.target(), out); m.args().forEach(arg -> collect(arg, out)); }
            case Node.Not x -> collect(x.operand(), out);
            case Node.Neg x -> collect(x.operand(), out);
            case Node.And a -> { collect(a.left(), out); collect(a.right(), out); }
            case Node.Or o -> { collect(o.left(), out); collect(o.right(), out); }
            case Node.Ternary t -> { collect(t.cond(), out); collect(t.then(), out); collect(t.otherwise(), out); }
            case Node.Binary b -> { collect(b.left(), out); collect(b.right(), out); }
            case Node.Literal l -> {}
            case Node.VarRef v -> {}
            case Node.DataRef d -> collect(d.target(), out);
            case Node.Placeholder ph -> {}
        }
    }

    public Object eval(EvalContext ctx) {
        return root.eval(ctx);
    }

    /** Condición: evalúa y aplica la regla truthy. */
    public boolean test(EvalContext ctx) {
        return Values.truthy(root.eval(ctx));
    }

    /** Rastro de diagnóstico de la evaluación. */
    public String explain(EvalContext ctx) {
        return root.explain(ctx);
    }

    @Override
    public String toString() {
        return source;
    }
}
