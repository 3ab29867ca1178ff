/*
 * Drives the /omni inspection, run, call and variable commands through TestHost and checks the
 * text they print. Each test gets a fresh server folder from JUnit. The start helper reloads with
 * the three rules in RULES and then joins Alex, so every test begins with Alex online and no
 * variables set. Lines are played as console or "Name: /command" input, and the assertions match
 * fragments of the Spanish replies.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /omni commands that look at, run and call rules and edit variables. */
class RunCommandsTest {

    /**
     * premio adds 5 while pvar.puntos, read as 0 when unset, is below 10, and its inline test goes
     * from 1 to 1+5 = 6. sumar reads the call argument var.cantidad. espera splits its two
     * messages with a 1 s delay, which the interrupt test cuts.
     */
    private static final String RULES = """
        premio:
          trigger: player_chat
          conditions:
            - expr: "default(pvar.puntos, 0) < 10"
              deny:
                - message: "<red>Ya tienes bastantes"
          actions:
            - set: "pvar.puntos += 5"
            - message: "<green>+5 puntos"
          tests:
            - name: suma cinco
              given: { pvar.puntos: 1 }
              expect: { fired: true, pvar.puntos: 6 }
        sumar:
          trigger: call
          actions:
            - set: "pvar.puntos += var.cantidad"
            - message: "Sumados {var.cantidad}"
        espera:
          trigger: call
          actions:
            - message: "antes"
            - delay: 1s
            - message: "después"
        """;

    /**
     * A new folder per test keeps saved variables and rule files from leaking between tests.
     */
    @TempDir
    Path dir;

    /** The server with the rules above loaded and Alex online. */
    private TestHost start() throws Exception {
        TestHost h = TestHost.start(dir);
        // rules() writes the file and runs a reload, so the rules are live before Alex joins.
        h.rules("prueba.yml", RULES);
        h.run("join Alex");
        return h;
    }

    @Test
    void checkTracesTheConditionsWithoutRunningThem() throws Exception {
        try (TestHost h = start()) {
            // With 20 the condition 20 < 10 is false, so check shows the value in brackets and
            // names deny as the branch that would run. The missing "[Alex]" line shows that
            // nothing was sent to the player.
            h.run("omni var set Alex puntos 20");
            String out = h.run("omni check premio Alex");
            assertTrue(out.contains("✘ default(pvar.puntos, 0) (20) < 10 → false"), out);
            assertTrue(out.contains("→ correría: deny"), out);
            assertFalse(out.contains("[Alex]"), out);
        }
    }

    @Test
    void unknownPlayerGetsTheNearestOnlineName() throws Exception {
        try (TestHost h = start()) {
            // "Alx" is one letter short of the only online name, Alex, which is offered instead.
            String out = h.run("omni run premio Alx");
            assertTrue(out.contains("el jugador 'Alx' no está conectado (¿quisiste decir 'Alex'?)"), out);
        }
    }

    @Test
    void testRunsARulesTests() throws Exception {
        try (TestHost h = start()) {
            // Without a rule name every loaded test runs; here only premio's one test is checked,
            // and it passes because 1 + 5 matches the expected 6.
            String out = h.run("omni test premio");
            assertTrue(out.contains("✔ premio 1/1") && out.contains("Pasan las 1 pruebas"), out);
        }
    }

    @Test
    void aFailingRuleTestIsReportedWithWhatItGot() throws Exception {
        try (TestHost h = start()) {
            // Rewriting the same file replaces premio. The rule still yields 6, so an expectation
            // of 7 fails and the report gives both numbers.
            h.rules("prueba.yml", RULES.replace("pvar.puntos: 6", "pvar.puntos: 7"));
            String out = h.run("omni test");
            assertTrue(out.contains("✘ premio 0/1") && out.contains("✘ «suma cinco»"), out);
            assertTrue(out.contains("pvar.puntos: esperaba 7, dio 6"), out);
            assertTrue(out.contains("Fallan 1 de"), out);
        }
    }

    @Test
    void packDisableAndEnableSwitchItsRules() throws Exception {
        try (TestHost h = start()) {
            // recompensas is one of the example packs written on first start, and its two rules
            // are listed with the pack name as prefix.
            assertTrue(h.run("omni pack list").contains("● recompensas 1.1.0 · 2 reglas"));
            assertTrue(h.run("omni pack info recompensas").contains("Reglas: recompensas:diaria, recompensas:monedas"));
            h.run("omni pack disable recompensas");
            // While the pack is disabled, /monedas only answers with a disabled notice. After
            // enable it runs again and shows the starting balance of 0.
            assertTrue(h.run("Alex: /monedas").contains("desactivado"));
            h.run("omni pack enable recompensas");
            assertTrue(h.run("Alex: /monedas").contains("[Alex] Tienes 0 monedas."));
        }
    }

    @Test
    void menuOpensAndClosesForAPlayer() throws Exception {
        try (TestHost h = start()) {
            var alex = h.host.server().getPlayerExact("Alex");
            assertTrue(h.run("omni menu open Alex menu_ejemplo").contains("[Alex inventory] Menú de ejemplo"));
            assertTrue(h.run("omni menu list").contains("(1, 1 abiertos)"));
            h.run("omni menu close Alex");
            // With no menu open, Bukkit reports the player's own crafting view, which shows that
            // the menu was closed.
            assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
        }
    }

    @Test
    void runFiresARuleForAPlayer() throws Exception {
        try (TestHost h = start()) {
            // run fires premio without a chat event. puntos is unset, so 0 < 10 passes and the set
            // gives 0 + 5 = 5.
            String out = h.run("omni run premio Alex");
            assertTrue(out.contains("[Alex] +5 puntos") && out.contains("ejecutada para Alex"), out);
            assertTrue(h.run("omni var get Alex puntos").contains("Alex.puntos = 5"));
        }
    }

    @Test
    void simulatedRunPrintsItsTraceAndChangesNothing() throws Exception {
        try (TestHost h = start()) {
            // --simular prints each step but applies none, so no message reaches Alex and puntos
            // stays unset (nulo).
            String out = h.run("omni run premio Alex --simular");
            assertTrue(out.contains("set: pvar.puntos += 5 (no se aplica)"), out);
            assertFalse(out.contains("[Alex]"), out);
            assertTrue(h.run("omni var get Alex puntos").contains("Alex.puntos = nulo"));
        }
    }

    @Test
    void stateListsWhoIsInside() throws Exception {
        try (TestHost h = start()) {
            // estado_veterano is not in RULES and comes from the example rules. The 20 ticks give
            // the server time to see puntos 100 and put Alex into the state.
            h.run("omni var set Alex puntos 100", "tick 20");
            String out = h.run("omni state estado_veterano");
            assertTrue(out.contains("1 jugador(es) en el estado:") && out.contains("• Alex desde hace"), out);
        }
    }

    @Test
    void evalUsesThePlayersContext() throws Exception {
        try (TestHost h = start()) {
            // Alex is made an operator so he can run /omni himself. eval then reads his own pvar:
            // 4 * 2 = 8.
            h.run("op Alex", "omni var set Alex puntos 4");
            assertTrue(h.run("Alex: /omni eval pvar.puntos * 2").contains("[Alex] pvar.puntos * 2 = 8 (número)"));
            // a value's legacy codes are shown as written, not turned into colours
            assertTrue(h.run("omni eval '&cRojo'").contains("'&cRojo' = '&cRojo' (texto)"));
        }
    }

    @Test
    void badExpressionsInEvalSayWhereAndWhat() throws Exception {
        try (TestHost h = start()) {
            // Columns count from 1: '1' is 1, the space 2, '+' 3, the space 4, and '*' 5.
            assertTrue(h.run("omni eval 1 + * 2").contains("Falta un valor antes de '*' (columna 5)"));
            assertTrue(h.run("omni eval mx(1, 2)").contains("Función desconocida 'mx' (¿quisiste decir 'max'?)"));
            // a blocked method in other letters, and one that only begins like a read, are refused
            assertTrue(h.run("omni eval world('world').GETCLASS()").contains("El método 'GETCLASS' no está disponible"));
            // cancel gets a different refusal from GETCLASS: it is reported as not a read method.
            assertTrue(h.run("omni eval world('world').cancel()").contains("El método 'cancel' no es de lectura"));
        }
    }

    @Test
    void callRunsACallRuleWithArguments() throws Exception {
        try (TestHost h = start()) {
            // The argument is an expression, so cantidad = 2+3 = 5, and puntos goes from unset to
            // 5.
            String out = h.run("omni call sumar Alex cantidad=2+3");
            assertTrue(out.contains("[Alex] Sumados 5") && out.contains("Regla sumar llamada"), out);
            // -s drops the console confirmation but not the player's message. puntos becomes 5 + 1
            // = 6, which the next line checks.
            out = h.run("omni call sumar Alex cantidad=1 -s");
            assertTrue(out.contains("[Alex] Sumados 1") && !out.contains("llamada"), out);
            assertTrue(h.run("omni var get Alex puntos").contains("Alex.puntos = 6"));
        }
    }

    @Test
    void interruptCutsAPendingDelay() throws Exception {
        try (TestHost h = start()) {
            // espera prints "antes" and then waits 1 s. Forty ticks is 2 s at 20 ticks a second,
            // so "después" would appear if the delay had not been cut.
            h.run("omni call espera Alex");
            assertTrue(h.run("omni interrupt espera Alex").contains("Cortadas 1 esperas de espera"));
            assertFalse(h.run("tick 40").contains("después"));
        }
    }

    @Test
    void varSetsGetsListsAndDeletes() throws Exception {
        try (TestHost h = start()) {
            // The value is evaluated before it is stored: 2*3 gives 6.
            assertTrue(h.run("omni var set Alex puntos 2*3").contains("Alex.puntos = 6"));
            assertTrue(h.run("omni var get Alex puntos").contains("Alex.puntos = 6"));
            assertTrue(h.run("omni var set Alex nombre '&cRojo'").contains("Alex.nombre = '&cRojo'"));
            assertTrue(h.run("omni var list Alex").contains("puntos = 6"));
            // After the delete, get reports the variable as unset (nulo) rather than failing.
            assertTrue(h.run("omni var del Alex puntos").contains("Borrada la variable puntos de Alex"));
            assertTrue(h.run("omni var get Alex puntos").contains("Alex.puntos = nulo"));
        }
    }

    @Test
    void aVariableSetToExpireIsGoneOnceItHas() throws Exception {
        try (TestHost h = start()) {
            // 1t is one tick, or 50 ms at 20 ticks a second. The 100 ms sleep and the 20 ticks
            // that follow both pass that, so expiry is due however it is timed.
            h.run("omni var set Alex racha 3 --expire 1t");
            Thread.sleep(100);
            h.run("tick 20");
            String out = h.run("omni var list Alex");
            assertTrue(out.contains("Variables de Alex") && !out.contains("racha"), out);
        }
    }
}
