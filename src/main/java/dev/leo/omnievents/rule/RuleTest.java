package dev.leo.omnievents.rule;

import dev.leo.omnievents.expr.Expression;

import java.util.List;
import java.util.Map;

/**
 * Un caso de prueba: el contexto falso con el que corre la regla y lo que debe pasar.
 *
 * @param given      contexto inyectado: rutas con puntos (player.level, pvar.coins, event.x,
 *                   money, inventory, regions) y placeholders ("%vault_eco_balance%")
 * @param seed       semilla de aleatoriedad del caso
 */
public record RuleTest(String name, String path, List<Map.Entry<String, Object>> given, long seed,
                       Expect expect) {

    /** Una variable y lo que debe valer. */
    public record VarCheck(String key, Expression ref, Object value) {}

    /**
     * @param asserts expresiones que deben dar verdadero
     */
    public record Expect(Boolean fired, String branch, List<VarCheck> vars,
                         List<String> messages, List<String> commands, List<String> actions,
                         Boolean cancelled, List<Expression> asserts) {
    }
}
