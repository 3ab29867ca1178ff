package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinPlayer;

/** The /omni command as the console and players type it. */
class CommandTest {

    private static final String HOLA = """
            hola:
              trigger: command
              command:
                name: hola
              actions:
                - message: "hola {player.name}"
            """;

    @TempDir
    Path dir;

    /** The server with the rule hola and the operator Alex online. */
    private TestHost start() throws Exception {
        TestHost h = TestHost.start(dir);
        h.rules("t.yml", HOLA);
        h.run("join Alex", "op Alex");
        return h;
    }

    @Test
    void helpListsTheSubcommands() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("omni help");
            assertTrue(out.contains("[console] /omni schema » Escribe el esquema JSON"), out);
            assertTrue(out.contains("[console] /omni var » Variables:"), out);
        }
    }

    @Test
    void subcommandsNeedTheirPermission() throws Exception {
        try (TestHost h = start()) {
            h.run("join Bob");
            String out = h.run("Bob: /omni reload");
            assertTrue(out.contains("[Bob] [OmniEvents] No tienes permiso para eso."), out);
            assertFalse(out.contains("Recargado"), out);
            StandinPlayer bob = (StandinPlayer) h.host.server().getPlayerExact("Bob");
            bob.setPermission("omnievents.command.help", true);
            bob.setPermission("omnievents.command.reload", true);
            assertTrue(h.run("Bob: /omni reload").contains("[Bob] [OmniEvents] Recargado:"));
            out = h.run("Bob: /omni help");
            assertTrue(out.contains("/omni reload »") && !out.contains("/omni validate"), out);
        }
    }

    @Test
    void reloadAppliesEditedRules() throws Exception {
        try (TestHost h = start()) {
            String out = h.rules("t.yml", HOLA.replace("hola {", "adiós {"));
            assertTrue(out.contains("[console] [OmniEvents] Recargado: 27 reglas, 0 errores"), out);
            out = h.run("Alex: /hola");
            assertTrue(out.contains("[Alex] adiós Alex") && !out.contains("hola Alex"), out);
        }
    }

    @Test
    void validateChecksWithoutApplying() throws Exception {
        try (TestHost h = start()) {
            Files.writeString(h.data().resolve("rules/t.yml"), HOLA.replace("hola {", "adiós {"));
            assertTrue(h.run("omni validate").contains("Las reglas están bien: 0 errores"));
            assertTrue(h.run("Alex: /hola").contains("[Alex] hola Alex"));
        }
    }

    @Test
    void badRuleFileIsReportedWithItsPath() throws Exception {
        try (TestHost h = start()) {
            Path bad = h.data().resolve("rules/sub/malo.yml");
            Files.createDirectories(bad.getParent());
            Files.writeString(bad, "malo:\n  trigger: no_existe\n  actions:\n    - message: x\n");
            String out = h.run("omni validate");
            assertTrue(out.contains("[console] ✘ sub/malo.yml › malo.trigger: disparador desconocido 'no_existe'"), out);
            assertTrue(out.contains("Hay problemas: 1 errores"), out);
            Files.writeString(bad, "roto: [\n");
            out = h.run("omni reload");
            assertTrue(out.contains("SEVERE: ERROR sub/malo.yml: YAML inválido"), out);
            assertTrue(out.contains("[console] ✘ sub/malo.yml: YAML inválido"), out);
            assertTrue(out.contains("Recargado: 27 reglas, 1 errores"), out);
        }
    }

    @Test
    void listFiltersAndInfoShowsTheRule() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("omni list bienv");
            assertTrue(out.contains("[console] ● bienvenida · player_join · ejemplos/bienvenida.yml"), out);
            assertFalse(out.contains("comando_dado"), out);
            out = h.run("omni info bienvenida");
            assertTrue(out.contains("Archivo: ejemplos/bienvenida.yml · disparador player_join"), out);
            assertTrue(out.contains("si first_join"), out);
        }
    }

    @Test
    void unknownRuleGetsAHint() throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            assertTrue(h.run("omni info bienvenid")
                    .contains("Error: no existe la regla 'bienvenid' (¿quisiste decir 'bienvenida'?)"));
        }
    }

    @Test
    void disabledRuleDoesNotFireUntilEnabled() throws Exception {
        try (TestHost h = start()) {
            String out = h.run("omni disable hola");
            assertTrue(out.contains("[console] [OmniEvents] Regla hola desactivada."), out);
            assertTrue(h.run("omni list hola").contains("○ hola"));
            assertFalse(h.run("Alex: /hola").contains("hola Alex"));
            assertEquals("", h.run("omni enable hola -s"));
            assertTrue(h.run("Alex: /hola").contains("[Alex] hola Alex"));
        }
    }

    @Test
    void debugTracesLiveAndExports() throws Exception {
        try (TestHost h = start()) {
            assertTrue(h.run("Alex: /omni debug hola").contains("Traza en vivo de hola."));
            String out = h.run("Alex: /hola");
            assertTrue(out.contains("[Alex] [debug] hola\n[Alex] disparo de command por Alex"), out);
            h.run("Alex: /omni debug off");
            assertFalse(h.run("Alex: /hola").contains("[debug]"));
            out = h.run("omni debug export", "tick 1");
            assertTrue(out.contains("Guardadas 1 trazas en plugins/OmniEvents/trazas/traza-"), out);
            try (var files = Files.list(h.data().resolve("trazas"))) {
                String text = Files.readString(files.findFirst().orElseThrow());
                assertTrue(text.contains("-- 1. hola --\ndisparo de command por Alex"), text);
            }
        }
    }

    @Test
    void tabCompletesEachSubcommand() throws Exception {
        try (TestHost h = start()) {
            h.rules("c.yml", "llamada:\n  trigger: call\n  actions:\n    - log: x\n");
            h.run("join Bob");
            var map = h.host.server().commandMap();
            var alex = h.host.server().getPlayerExact("Alex");
            String[][] cases = {
                {"omni ", "help reload validate list info enable disable debug check test pack menu run state eval"
                        + " call interrupt var data cooldown limit stats cpu triggers actions item import selftest schema"},
                {"omni en", "enable"}, {"omni info bienv", "bienvenida"},
                {"omni debug ex", "export"}, {"omni test ", "combate_racha mineria_diamantes herramienta_rota"},
                {"omni run hola ", "Alex Bob"}, {"omni run hola Alex ", "--simular"},
                {"omni state ", "estado_vida_baja estado_veterano"}, {"omni cpu o", "on off"},
                {"omni menu open Alex m", "menu_ejemplo"}, {"omni pack info r", "recompensas"},
                {"omni interrupt *", "*"}, {"omni call ", "llamada"}, {"omni data ", "bloque entidad mano"},
                {"omni var get ", "global Alex Bob"}, {"omni cooldown reset hola ", "global * Alex Bob"},
                {"omni item ", "save delete list"}, {"omni import ", "conditionalevents"}, {"omni eval ", ""},
            };
            for (String[] c : cases) {
                Set<String> want = c[1].isEmpty() ? Set.of() : Set.of(c[1].split(" "));
                assertEquals(want, Set.copyOf(map.tabComplete(alex, c[0])), c[0]);
            }
            assertEquals(List.of(), map.tabComplete(h.host.server().getPlayerExact("Bob"), "omni "));
        }
    }
}
