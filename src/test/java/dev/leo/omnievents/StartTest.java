/*
 * Checks a first start on an empty folder and a stop-then-start cycle on the same folder. The
 * first start must write the default files and the example pack, and load the examples with their
 * built-in tests passing. The second test needs server_stop actions to run and be saved before the
 * next start fires server_start.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void firstStartWritesDefaultsAndLoadsTheExamples(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            assertTrue(Files.exists(h.data().resolve("config.yml")));
            assertTrue(Files.exists(h.data().resolve("rules/ejemplos/recompensas/pack.yml")));
            assertTrue(Files.exists(h.data().resolve("messages.yml")));
            // 26 rules and 4/4 tests are counts of the shipped examples alone. Adding or removing
            // an example changes them.
            assertTrue(h.startup.contains("26 reglas cargadas"), h.startup);
            assertTrue(h.startup.contains("Pruebas de reglas: 4/4 pasan"), h.startup);
            assertTrue(h.run("join Alex").contains("[Alex title] ¡Bienvenido!"));
        }
    }

    @Test
    void stopFiresServerStopAndSavesThenStartFiresServerStart(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String reload = h.rules("t.yml", """
                    inicio:
                      trigger: server_start
                      actions:
                        - console_message: "arrancó en {world.name}"
                    fin:
                      trigger: server_stop
                      actions:
                        - set: "gvar.adios = world.name"
                    """);
            // world.name must be accepted in both server triggers, so the reload may not complain
            // that a variable is missing from the trigger.
            assertTrue(reload.contains("0 errores y 2 avisos") && !reload.contains("no existe en el disparador"), reload);
            h.run("omni var set global puntos 5");
            // Stopping explicitly lets the saved file be read inside the try block. close then
            // sees the host as stopped and does not stop it twice.
            h.stop();
            String saved = Files.readString(h.data().resolve("data/global.yml"));
            // The server_stop rule stored world.name, "world", in adios next to the puntos set
            // just before.
            assertTrue(saved.contains("adios: world") && saved.contains("puntos"), saved);
        }
        // The same folder still holds t.yml, so the second start loads inicio and fires it within
        // the first tick.
        try (TestHost h = TestHost.start(dir)) {
            assertTrue(h.run("tick 1").contains("[console] arrancó en world"));
        }
    }
}
