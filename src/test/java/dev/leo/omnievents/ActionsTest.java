package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action lines in every form, their recipients, and the expression language they are written in. */
class ActionsTest {

    @TempDir
    Path dir;

    /** The lines sent to one player (or the console), in order. */
    private static List<String> to(String who, String out) {
        String tag = "[" + who + "] ";
        return out.lines().filter(l -> l.startsWith(tag)).map(l -> l.substring(tag.length())).toList();
    }

    @Test
    void everyFormRunsInOrderAndReachesItsRecipients() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String reload = h.rules("formas.yml", """
                formas:
                  trigger: command
                  command: { name: formas }
                  actions:
                    - "msg: uno"
                    - message: "dos {1 + 1}"
                    - set: "gvar.t = 'ab'"
                    - set: "gvar.t += 'cd'"
                    - set: "gvar.n = 6"
                    - set: "gvar.n *= 2"
                    - set: "gvar.n -= 4"
                    - set: "gvar.n /= 2"
                    - set: "gvar.n-=1"
                    - message: "{gvar.t} {gvar.n}"
                    - "to_all: message: a todos"
                    - message: "a los demás"
                      to: all
                      where: "player != source"
                    - message: "nunca"
                      when: "1 > 2"
                    - if: "player.name == 'Alex'"
                      then:
                        - message: "entonces"
                      else:
                        - message: "si no"
                    - repeat: 2
                      as: vuelta
                      do:
                        - message: "vuelta {var.vuelta}"
                    - for_each: all
                      as: quien
                      do:
                        - message: "hola {quien.name}"
                    - random:
                        - weight: 1
                          do:
                            - message: "azar"
                    - delay: 1s
                    - message: "después"
                """);
            assertTrue(reload.contains("Recargado: 27 reglas, 0 errores") && !reload.contains("formas.yml"), reload);
            h.run("join Alex", "join Bea");
            String out = h.run("Alex: /formas");
            assertEquals(List.of("uno", "dos 2", "abcd 3", "a todos", "entonces", "vuelta 0", "vuelta 1",
                    "hola Alex", "hola Bea", "azar"), to("Alex", out));
            assertEquals(List.of("a todos", "a los demás"), to("Bea", out));
            assertEquals(List.of("después"), to("Alex", h.run("tick 19", "tick 1")));
        }
    }

    @Test
    void wrongLinesAreReportedWithTheirPathAndAHint() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String out = h.rules("malas.yml", """
                malas:
                  trigger: player_join
                  actions:
                    - "mesage: hola"
                    - message: "hola"
                      chanse: 50
                    - if: "true"
                      to: all
                      then:
                        - message: "x"
                """);
            assertTrue(out.contains("malas.actions[0]") && out.contains("acción desconocida 'mesage' (¿quisiste decir 'message'?)"), out);
            assertTrue(out.contains("malas.actions[1].chanse") && out.contains("(¿quisiste decir 'chance'?)"), out);
            assertTrue(out.contains("malas.actions[2].to"), out);
            // A rule with errors is skipped; the others keep loading.
            assertTrue(out.contains("Recargado: 26 reglas, 3 errores"), out);
        }
    }

    @Test
    void expressionsFollowPrecedenceTypesAndOperators() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.run("join Alex");
            h.host.server().getWorld("world").setStorm(true);
            String[][] cases = {
                {"1 + 2 * 3", "7"},
                {"(1 + 2) * 3", "9"},
                {"'10' == 10", "true"},
                {"'b' > 'a'", "true"},
                {"2 in [1, 2]", "true"},
                {"'dia' in 'diamante'", "true"},
                {"'diamante' contains 'man'", "true"},
                {"1 > 2 ? 'si' : 'no'", "no"},
                {"max(3, 8)", "8"},
                {"'Alex'.length", "4"},
                {"[5, 6, 7][1]", "6"},
                {"not (1 == 1) || 2 >= 2 && !false", "true"},
                {"world('world').storm", "true"},
            };
            for (String[] c : cases) {
                String out = h.run("omni eval " + c[0]);
                assertTrue(Pattern.compile("= '?" + Pattern.quote(c[1]) + "'? \\(").matcher(out).find(),
                        c[0] + " → " + out);
            }
        }
    }
}
