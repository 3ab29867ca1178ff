/*
 * Turns a condition string into a tree of Node objects. parse has Lexer tokenize the text, then
 * expr runs a precedence-climbing loop. It calls prefix for each operand, infix to recognize the
 * next operator, and postfix for chains of properties, method calls and indexes. All of these
 * share the cursor p, which next and expect move forward across the recursive calls. Any syntax
 * error becomes an ExprException carrying the offending token's position, and function names and
 * argument counts are checked against Functions while parsing.
 */
package dev.leo.omnievents.expr;

import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parser de precedencia por escalada: condicional → o → y → comparación →
 * suma → multiplicación → unario → postfijo → primario.
 */
public final class Parser {

    /**
     * A higher level binds tighter, and expr(minPrec) only takes operators at or above minPrec.
     * Every binary level is below UNARY, so expr(UNARY) reads a single operand with its postfix
     * chain: -a + b parses as (-a) + b.
     */
    private static final int TERNARY = 1, OR = 2, AND = 3, EQUALITY = 4,
            RELATION = 5, ADD = 6, MUL = 7, UNARY = 8;

    private final List<Token> tokens;
    /**
     * Index of the next unconsumed token, shared by every recursive call.
     */
    private int p;

    private Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /** Parsea una condición completa; lanza {@link ExprException} con posición si está mal. */
    public static Node parse(String src) {
        // Blank input is rejected before lexing and reported at position 1.
        if (src == null || src.isBlank()) {
            throw new ExprException("La expresión está vacía", 1);
        }
        Parser parser = new Parser(Lexer.tokenize(src));
        Node n = parser.expr(0);
        Token t = parser.peek();
        // A leftover token means two operands sit side by side: for "a b", expr stops after a and
        // the error points at b.
        if (t.type() != Token.Type.EOF) {
            throw new ExprException("Sobra '" + t.text() + "' (¿falta un operador como && o ||?)",
                    t.pos());
        }
        return n;
    }

    // ---- utilidades de tokens ----

    private Token peek() {
        return tokens.get(p);
    }

    private Token peek(int ahead) {
        // Lookahead is clamped to the last token, so peeking two or three ahead near the end
        // cannot go out of range.
        return tokens.get(Math.min(p + ahead, tokens.size() - 1));
    }

    private Token next() {
        return tokens.get(p++);
    }

    private Token expect(Token.Type type, String what) {
        // The token is consumed before checking, so the cursor has already moved when the error is
        // thrown.
        Token t = next();
        if (t.type() != type) {
            throw new ExprException("Se esperaba " + what
                    + (t.type() == Token.Type.EOF ? " al final" : " y hay '" + t.text() + "'"),
                    t.pos());
        }
        return t;
    }

    // ---- precedencia ----

    private Node expr(int minPrec) {
        Node left = prefix();
        for (;;) {
            Token t = peek();
            if (t.type() == Token.Type.QUESTION) {
                // The ternary has the lowest level. In a && b ? c : d, the right side of && is
                // parsed at level 4, so it stops at ?, and the whole a && b becomes the condition.
                if (TERNARY < minPrec) return left;
                next();
                // The middle branch allows any expression, including another ternary, up to the
                // ':'.
                Node a = expr(0);
                expect(Token.Type.COLON, "':' del ternario");
                // Parsing the else branch at level TERNARY lets a following ? be taken here, so a
                // ? b : c ? d : e nests to the right.
                Node b = expr(TERNARY);
                left = new Node.Ternary(left, a, b);
                continue;
            }
            Infix in = infix();
            // infix only peeks, so an operator below minPrec stays unconsumed for an outer loop to
            // pick up.
            if (in == null || in.prec < minPrec) return left;
            // Width is 2 for two-token operators such as ! contains or not in, so both tokens are
            // skipped.
            p += in.width;
            // With prec + 1, an operator at the same level stops the right side. a - b - c builds
            // Sub(a, b) first, then subtracts c.
            Node right = expr(in.prec + 1); // asociativo por la izquierda
            left = switch (in.kind) {
                case "or" -> new Node.Or(left, right);
                case "and" -> new Node.And(left, right);
                default -> new Node.Binary(in.op, in.negated, left, right);
            };
        }
    }

    /** Un infijo reconocido: palabra clave o símbolo que conecta operandos. */
    private record Infix(String kind, Node.Op op, boolean negated, int prec, int width) {}

    /** Mira el próximo token/par como un infijo, o null si no lo es. */
    private Infix infix() {
        Token t = peek();
        if (t.type() == Token.Type.OP) {
            return switch (t.text()) {
                case "||" -> new Infix("or", null, false, OR, 1);
                case "&&" -> new Infix("and", null, false, AND, 1);
                case "==" -> bin(Node.Op.EQ, false, EQUALITY, 1);
                case "!=" -> bin(Node.Op.NE, false, EQUALITY, 1);
                case "~=" -> bin(Node.Op.IEQ, false, EQUALITY, 1);
                case "!~=" -> bin(Node.Op.INE, false, EQUALITY, 1);
                case "<" -> bin(Node.Op.LT, false, RELATION, 1);
                case "<=" -> bin(Node.Op.LE, false, RELATION, 1);
                case ">" -> bin(Node.Op.GT, false, RELATION, 1);
                case ">=" -> bin(Node.Op.GE, false, RELATION, 1);
                case "+" -> bin(Node.Op.ADD, false, ADD, 1);
                case "-" -> bin(Node.Op.SUB, false, ADD, 1);
                case "*" -> bin(Node.Op.MUL, false, MUL, 1);
                case "/" -> bin(Node.Op.DIV, false, MUL, 1);
                case "%" -> bin(Node.Op.MOD, false, MUL, 1);
                // A ! followed by a word operator becomes that operator with negated set. Any
                // other ! is not an infix, so parse reports it as left over.
                case "!" -> {
                    // `a !contains b`, `a !equals b`
                    Token w = peek(1);
                    if (w.type() == Token.Type.IDENT) {
                        Node.Op op = Node.Op.byWord(w.text());
                        if (op != null) {
                            // Word equality operators get the equality level, and every other word
                            // operator gets the relational level.
                            int pr = (op == Node.Op.EQ || op == Node.Op.IEQ) ? EQUALITY : RELATION;
                            yield bin(op, true, pr, 2);
                        }
                    }
                    yield null;
                }
                default -> null;
            };
        }
        if (t.type() == Token.Type.IDENT) {
            // Keyword matching uses Locale.ROOT, so AND and Or work the same under any default
            // locale.
            String w = t.text().toLowerCase(Locale.ROOT);
            if (w.equals("or")) return new Infix("or", null, false, OR, 1);
            if (w.equals("and")) return new Infix("and", null, false, AND, 1);
            // `a not in b` → a !in b
            if (w.equals("not") && peek(1).is(Token.Type.IDENT, "in")) {
                return bin(Node.Op.IN, true, RELATION, 2);
            }
            Node.Op op = Node.Op.byWord(w);
            if (op != null) {
                int pr = (op == Node.Op.EQ || op == Node.Op.IEQ) ? EQUALITY : RELATION;
                return bin(op, false, pr, 1);
            }
        }
        return null;
    }

    private static Infix bin(Node.Op op, boolean neg, int prec, int width) {
        return new Infix("bin", op, neg, prec, width);
    }

    private Node prefix() {
        // Consumes the first token of an operand, then hands the result to postfix so it can take
        // trailing . and [ ].
        Token t = next();
        Node n = switch (t.type()) {
            case NUMBER, STRING -> new Node.Literal(t.value());
            case PLACEHOLDER -> new Node.Placeholder(t.text());
            case LPAREN -> {
                Node inner = expr(0);
                expect(Token.Type.RPAREN, "')'");
                yield inner;
            }
            case LBRACK -> new Node.ListNode(args(Token.Type.RBRACK, "']'"));
            case OP -> switch (t.text()) {
                // The operand is parsed at level UNARY, so !a && b becomes Not(a) && b.
                case "!" -> new Node.Not(expr(UNARY));
                case "-" -> negate(expr(UNARY));
                case "+" -> expr(UNARY);
                // An operator that can only join two operands appears where a value should start,
                // for example "* 2".
                default -> throw new ExprException(
                        "Falta un valor antes de '" + t.text() + "'", t.pos());
            };
            case IDENT -> ident(t);
            case EOF -> throw new ExprException("La expresión termina antes de tiempo", t.pos());
            default -> throw new ExprException("No se esperaba '" + t.text() + "'", t.pos());
        };
        return postfix(n);
    }

    private static Node negate(Node n) {
        // Only Double literals are folded: -3 becomes a Literal of -3.0, while any other operand
        // is wrapped in Neg.
        if (n instanceof Node.Literal l && l.value() instanceof Double d) {
            return new Node.Literal(-d);
        }
        return new Node.Neg(n);
    }

    private Node ident(Token t) {
        String name = t.text();
        String lower = name.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "true":
                return new Node.Literal(Boolean.TRUE);
            case "false":
                return new Node.Literal(Boolean.FALSE);
            case "null":
                return new Node.Literal(null);
            case "not":
                // The word not behaves exactly like the prefix !.
                return new Node.Not(expr(UNARY));
            default:
        }

        // pvar.x / gvar.y
        Scope scope = Scope.byPrefix(name);
        // A scope prefix counts only when followed by . and a name. Otherwise the word falls
        // through to the function or plain identifier cases.
        if (scope != null && peek().type() == Token.Type.DOT && peek(1).type() == Token.Type.IDENT) {
            next();
            return new Node.VarRef(scope, next().text());
        }

        // función: ident(...)
        if (peek().type() == Token.Type.LPAREN) {
            next();
            List<Node> a = args(Token.Type.RPAREN, "')'");
            // Lookup uses the lower-cased name, and the Call node stores the definition's own
            // name.
            Functions.Def def = Functions.find(lower);
            if (def == null) {
                String s = Suggest.closest(lower, Functions.names());
                throw new ExprException("Función desconocida '" + name + "'"
                        + (s != null ? " (¿quisiste decir '" + s + "'?)" : ""), t.pos());
            }
            if (a.size() < def.min() || a.size() > def.max()) {
                // Builds the allowed count for the message: min 2 and max 2 gives "2", while min 1
                // and an unbounded max gives "1–∞".
                String n = def.min() == def.max() ? String.valueOf(def.min())
                        : def.min() + "–" + (def.max() == Integer.MAX_VALUE ? "∞" : def.max());
                throw new ExprException("'" + def.name() + "' recibe " + n + " argumentos " +
                        "y le diste " + a.size(), t.pos());
            }
            // ttl's argument kind is checked here, so an invalid call fails at parse time instead
            // of at evaluation.
            if (def.name().equals("ttl")) checkTtl(a.get(0), t);
            return new Node.Call(def.name(), def, a);
        }

        // identificador de objeto: jugador, mundo, bloque…
        return new Node.Ident(name);
    }

    /**
     * ttl solo acepta variables que pueden caducar: {@code pvar.x}, {@code gvar.x}
     * u {@code objeto.data.x}. Las locales se rechazan al parsear.
     */
    private static void checkTtl(Node arg, Token t) {
        if (arg instanceof Node.DataRef) return;
        // A variable of any scope other than LOCAL passes. Everything else, such as a plain
        // identifier or property, is rejected.
        if (arg instanceof Node.VarRef v && v.scope() != Scope.LOCAL) return;
        throw new ExprException("'ttl' recibe una variable que puede caducar: "
                + "pvar.nombre, gvar.nombre u objeto.data.nombre (y le diste "
                + arg.text() + ")", t.pos());
    }

    /** Lista de argumentos {@code a, b, c} hasta {@code close}, que también se consume. */
    private List<Node> args(Token.Type close, String closeText) {
        List<Node> out = new ArrayList<>();
        // Handles an empty list such as f() or [], consuming the closing token.
        if (peek().type() == close) {
            next();
            return out;
        }
        for (;;) {
            // Each element is a full expression, so ternaries are allowed. A comma is not an
            // operator, so it ends the element.
            out.add(expr(0));
            Token t = next();
            if (t.type() == close) return out;
            // A trailing comma, as in f(a,), makes the next expr(0) meet the closing token, and
            // prefix then rejects it.
            if (t.type() != Token.Type.COMMA) {
                throw new ExprException("Se esperaba ',' o " + closeText
                        + (t.type() == Token.Type.EOF ? " al final" : " y hay '" + t.text() + "'"),
                        t.pos());
            }
        }
    }

    private Node postfix(Node n) {
        // Loops so chains such as a.b(c)[0].d build up from left to right.
        for (;;) {
            Token t = peek();
            if (t.type() == Token.Type.DOT) {
                next();
                Token name = expect(Token.Type.IDENT, "un nombre de propiedad después de '.'");
                // objeto.data.clave se lee como dato del objeto (válido para ttl),
                // salvo que la clave sea una llamada a método.
                if (name.text().equals("data") && peek().type() == Token.Type.DOT
                        && peek(1).type() == Token.Type.IDENT
                        && peek(2).type() != Token.Type.LPAREN) {
                    // Three tokens of lookahead decide this: x.data.key becomes DataRef(x, key),
                    // while x.data.key(...) becomes Prop(x, data) followed by a MethodCall.
                    next();
                    n = new Node.DataRef(n, next().text());
                    continue;
                }
                if (peek().type() == Token.Type.LPAREN) {
                    next();
                    n = new Node.MethodCall(n, name.text(), args(Token.Type.RPAREN, "')'"));
                } else {
                    n = new Node.Prop(n, name.text());
                }
            } else if (t.type() == Token.Type.LBRACK) {
                next();
                // The index may be any expression, closed by ']'.
                Node idx = expr(0);
                expect(Token.Type.RBRACK, "']'");
                n = new Node.Index(n, idx);
            } else {
                return n;
            }
        }
    }
}
