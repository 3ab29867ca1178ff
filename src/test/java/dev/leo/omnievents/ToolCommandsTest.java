/*
 * Exercises the admin tools on a fresh server per test. start reloads with the call rules in RULES
 * and joins Alex as an operator, so the tests fire rules with /omni call and can run /omni as
 * Alex. Tests that need only the example rules use TestHost.start directly. Two tests reopen the
 * same folder to check that saved data outlives a restart.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /omni data, cooldown/limit reset, stats, cpu, triggers/actions, item, import and selftest. */
class ToolCommandsTest {

    /**
     * Every rule is a call rule. cd has a 1 h cooldown and lim a per-player limit of 1, each with
     * a reply for when it blocks. glim's single use is shared by all players. presu's 1 µs budget
     * is the one the cpu test reports as exceeded. joya is saved during a test, but nada never is.
     */
    private static final String RULES = """
        marca:
          trigger: call
          actions:
            - give_item: "DIAMOND;1"
            - set: "player.item.data.marca = 'oro'"
        cd:
          trigger: call
          cooldown: 1h
          actions:
            - message: "cd ok"
          on_cooldown:
            - message: "espera"
        lim:
          trigger: call
          limit: 1
          actions:
            - message: "lim ok"
          on_limit:
            - message: "agotado"
        glim:
          trigger: call
          limit: 1
          limit_scope: global
          actions:
            - message: "glim ok"
        presu:
          trigger: call
          budget: 1us
          actions:
            - message: "presu"
        dar:
          trigger: call
          actions:
            - give_item: "saved:joya"
        dar_nada:
          trigger: call
          actions:
            - give_item: "saved:nada"
        """;

    private static TestHost start(Path dir) throws Exception {
        TestHost h = TestHost.start(dir);
        h.rules("t.yml", RULES);
        h.run("join Alex", "op Alex");
        return h;
    }

    @Test
    void dataShowsTheVariablesOfTheItemInHand(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            // marca gives a diamond and then tags the item in hand with marca = 'oro'. "data mano"
            // then lists that one variable.
            String out = h.run("omni call marca Alex", "Alex: /omni data mano");
            assertTrue(out.contains("[Alex] Variables de el ítem en tu mano (1)"), out);
            assertTrue(out.contains("[Alex]   marca = 'oro'"), out);
        }
    }

    @Test
    void cooldownAndLimitResetLetTheRuleFireAgain(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            // Each rule's second call is blocked: cd is still inside its hour and lim has used its
            // single fire, so the on_cooldown and on_limit replies show.
            String out = h.run("omni call cd Alex", "omni call cd Alex", "omni call lim Alex", "omni call lim Alex");
            assertTrue(out.contains("[Alex] espera") && out.contains("[Alex] agotado"), out);
            out = h.run("omni cooldown reset cd Alex", "omni limit reset lim Alex", "omni call cd Alex", "omni call lim Alex");
            assertTrue(out.contains("Reiniciado el enfriamiento de cd para Alex."), out);
            assertTrue(out.contains("Reiniciado el límite de lim para Alex."), out);
            assertTrue(out.contains("[Alex] cd ok") && out.contains("[Alex] lim ok"), out);
        }
    }

    @Test
    void cooldownBlocksUntilResetForEveryoneEvenOffline(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            // Bob leaves and rejoins between the two calls, so the cooldown must outlive his
            // session.
            h.run("join Bob", "omni call cd Bob", "quit Bob", "tick 1", "join Bob");
            assertTrue(h.run("omni call cd Bob").contains("[Bob] espera"));
            h.run("quit Bob", "tick 1");
            // "*" also reaches players who are offline. Only Bob has a stored cooldown, so it
            // reports 1 player.
            String out = h.run("omni cooldown reset cd *", "tick 1");
            assertTrue(out.contains("para todos (1 jugadores)"), out);
            out = h.run("join Bob", "omni call cd Bob");
            assertTrue(out.contains("[Bob] cd ok"), out);
        }
    }

    @Test
    void globalLimitReachedBlocksEveryoneUntilGlobalReset(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            h.run("join Bob", "omni call glim Alex");
            // glim's scope is global, so Alex's one use also counts against Bob.
            assertFalse(h.run("omni call glim Bob").contains("glim ok"));
            assertTrue(h.run("omni limit reset glim global", "omni call glim Bob").contains("[Bob] glim ok"));
        }
    }

    @Test
    void statsCountFiresAndPasses(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            // Both calls of lim count as fires, but only the first gets past the limit of 1: 2
            // fires, 1 pass.
            String out = h.run("omni call lim Alex", "omni call lim Alex", "omni stats");
            assertTrue(out.contains("[console] lim · 2 disparos · 1 aciertos"), out);
        }
    }

    @Test
    void cpuProfilesRulesAndWarnsOverBudget(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            h.run("omni cpu on");
            // presu needs no player, so the call takes only the rule name, repeated 40 times.
            String out = h.run(Collections.nCopies(40, "omni call presu").toArray(String[]::new));
            assertTrue(out.contains("WARNING: La regla 'presu' promedia"), out);
            out = h.run("omni cpu");
            // 40 calls give only 4 measured runs, so the profiler does not time every call. The
            // budget of 1 µs appears as 0.001 ms.
            assertTrue(out.contains("presu · call · 4 medidos"), out);
            assertTrue(out.contains("de 0.001 ms · ✘ lo pasa"), out);
            out = h.run("omni cpu off", "omni cpu reset", "omni cpu");
            assertTrue(out.contains("El perfilador está apagado."), out);
        }
    }

    @Test
    void triggersAndActionsAreListed(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("omni triggers", "omni actions");
            assertTrue(out.contains("bloques: block_break, block_place"), out);
            assertTrue(out.contains("Acciones: ") && out.contains(" give_item, "), out);
        }
    }

    @Test
    void savedItemIsKeptAcrossARestartAndDeleted(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            // Slot 0 is set through Bukkit, and /omni item save stores the item Alex holds.
            Bukkit.getPlayerExact("Alex").getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
            assertTrue(h.run("Alex: /omni item save joya").contains("Ítem guardado como saved:joya."));
        }
        // The second start reopens the same folder, so joya must have been saved to disk. Bob's
        // diamonds are summed over all slots, in case the 3 land apart.
        try (TestHost h = start(dir)) {
            String out = h.run("join Bob", "omni call dar Bob", "omni item list", "omni item delete joya");
            assertEquals(3, Arrays.stream(Bukkit.getPlayerExact("Bob").getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum());
            assertTrue(out.contains("Ítems guardados: joya") && out.contains("Ítem joya borrado."), out);
            assertFalse(h.run("omni item list").contains("joya"));
        }
    }

    @Test
    void unknownSavedItemIsReported(@TempDir Path dir) throws Exception {
        try (TestHost h = start(dir)) {
            String out = h.run("omni call dar_nada Alex", "omni item delete nada");
            // The first reply comes from give_item and suggests the save command. The second comes
            // from the delete of an unknown name.
            assertTrue(out.contains("no hay un ítem guardado con el nombre 'nada' (/omni item save nada)"), out);
            assertTrue(out.contains("No hay un ítem guardado con el nombre nada."), out);
        }
    }

    /**
     * Writes a minimal ConditionalEvents config with one player_join event, saludo. The actions
     * text is placed under default as it stands, so callers give its 8-space indent and newline,
     * and then the import runs.
     */
    private static String importCe(TestHost h, String actions) throws Exception {
        Path ce = h.dir.resolve("plugins/ConditionalEvents/config.yml");
        Files.createDirectories(ce.getParent());
        Files.writeString(ce, "Events:\n  saludo:\n    type: player_join\n    actions:\n      default:\n" + actions);
        return h.run("omni import conditionalevents");
    }

    @Test
    void importedConditionalEventsLoadAndRun(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // &a and %player% are carried over, so after the reload Bob's join message has his
            // name in it.
            String out = importCe(h, "        - 'message: &aHola %player%'\n");
            assertTrue(out.contains("Importados 1 eventos a rules/importado; 0 necesitan revisión."), out);
            // The import only writes the file, so a reload is needed before the rule can fire.
            assertTrue(Files.exists(h.data().resolve("rules/importado/config.yml")));
            out = h.run("omni reload", "join Bob");
            assertTrue(out.contains("[Bob] Hola Bob"), out);
        }
    }

    @Test
    void importReportsAnUnknownAction(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // The unknown action is reported, but the event is still imported with its other
            // action.
            String out = importCe(h, "        - 'frobnicar: x'\n        - 'message: hola'\n");
            assertTrue(out.contains("[console] • saludo: acción desconocida 'frobnicar'"), out);
            assertTrue(out.contains("Importados 1 eventos"), out);
        }
    }

    @Test
    void selftestPasses(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("omni selftest");
            assertTrue(out.contains("✔ datos de objeto bien"), out);
            assertTrue(out.contains("Autoprueba correcta"), out);
        }
    }
}
