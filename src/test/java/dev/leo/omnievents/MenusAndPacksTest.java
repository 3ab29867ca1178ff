/*
 * Covers rule-defined menus, embedded rule tests and rule packs. Menu tests load MENU, open it
 * with a command and click it either as a Java inventory or, once Floodgate marks a player as
 * Bedrock, as a form answered by button index; click actions appear in the output of the next
 * tick. Pack tests lay files out under plugins/OmniEvents/rules before starting, then restart
 * TestHost on the same directory, so versions recorded in data/packs.yml carry over between starts
 * and decide whether a migration runs, a warning is printed or nothing happens.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.FloodgatePlugin;

class MenusAndPacksTest {

    /**
     * One-row shop: slot 2 holds bread whose click has a one-minute cooldown, slot 8 closes the
     * menu, closing runs on_close, and /tienda opens it.
     */
    private static final String MENU = """
            tienda:
              menu:
                title: "<gold>Tienda"
                rows: 1
                items:
                  pan:
                    slot: 2
                    item: "BREAD;1;<gold>Pan"
                    click:
                      cooldown: 1m
                      actions: [ give_item: "BREAD;1", message: "toma pan" ]
                      on_cooldown: [ message: "espera" ]
                  salir: { slot: 8, item: "BARRIER;1;Salir", click: { actions: [ close_menu ] } }
                on_close: [ message: "adiós" ]
            abrir: { trigger: command, command: tienda, actions: [ open_menu: tienda ] }
            """;

    /** A left click on slot 2 of what the player has open, as the server fires it. */
    private static InventoryClickEvent click(Player p) {
        // Slot 2 is the bread item in MENU; a left click with PICKUP_ALL is how the server reports
        // taking a stack from it.
        InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), SlotType.CONTAINER, 2,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    @Test
    void menuOpensForJavaAndAsAFormForBedrockAndClicksRunTheirBody(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir, "floodgate")) {
            h.rules("menu.yml", MENU);
            String open = h.run("join Alex", "Alex: /tienda");
            assertTrue(open.contains("[Alex inventory] Tienda"), open);
            Player alex = h.host.server().getPlayerExact("Alex");
            // The cancelled click keeps the menu item from being picked up, while the click's
            // actions still run and show up after one tick.
            assertTrue(click(alex).isCancelled());
            assertTrue(h.run("tick 1").contains("[Alex] toma pan"));
            // give_item puts the bread in slot 0 of Alex's inventory.
            assertEquals(Material.BREAD, alex.getInventory().getItem(0).getType());

            FloodgatePlugin fg = (FloodgatePlugin) Bukkit.getPluginManager().getPlugin("floodgate");
            h.run("join Bea");
            fg.setBedrock(h.host.server().getPlayerExact("Bea").getUniqueId(), true);
            String form = h.run("Bea: /tienda");
            // A Bedrock player gets the same menu as a form whose buttons are numbered in item
            // order: [0] is Pan, so [1] is Salir.
            assertTrue(form.contains("[Bea form] Tienda") && form.contains("[Bea form] [0] Pan"), form);
            fg.answer(h.host.server().getPlayerExact("Bea").getUniqueId(), 0);
            assertTrue(h.run("tick 1").contains("[Bea] toma pan"));
            // a button whose rule closes the menu runs the menu's close rule
            fg.answer(h.host.server().getPlayerExact("Bea").getUniqueId(), 1);
            assertTrue(h.run("tick 1").contains("[Bea] adiós"));
        }
    }

    @Test
    void menuClickOnCooldownRunsOnCooldownOnly(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("menu.yml", MENU);
            h.run("join Alex", "Alex: /tienda");
            Player alex = h.host.server().getPlayerExact("Alex");
            // The first click runs the bread actions and starts the one-minute cooldown; the
            // second, one tick later, falls inside it.
            click(alex);
            h.run("tick 1");
            click(alex);
            String out = h.run("tick 1");
            assertTrue(out.contains("[Alex] espera") && !out.contains("toma pan"), out);
        }
    }

    @Test
    void ruleTestsRunOnLoadWithoutEffects(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // rules returns what loading printed, which is where embedded rule tests report.
            // Trace: given marcas 1, the action adds 1 to give 2, so «suma» passes silently and
            // «mal», expecting 5, fails.
            String out = h.rules("probada.yml", """
                    probada:
                      trigger: command
                      command: probada
                      actions: [ "set: gvar.marcas += 1", message: "hola" ]
                      tests:
                        - { name: suma, given: { gvar.marcas: 1 }, expect: { fired: true, gvar.marcas: 2, messages: hola } }
                        - { name: mal, given: { gvar.marcas: 1 }, expect: { gvar.marcas: 5 } }
                    """);
            assertTrue(out.contains("La prueba «mal» de la regla 'probada' falla: gvar.marcas: esperaba 5, dio 2"), out);
            assertFalse(out.contains("«suma»"), out);
            // The live global variable is still unset after the tests ran, so they changed nothing
            // outside themselves.
            assertTrue(h.run("omni var get global marcas").contains("global.marcas = nulo"));
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Builds pack.yml for the tienda pack at the given version, with parameter moneda = oro and
     * one migration keyed to 1.1.0 that logs the from and to versions.
     */
    private static String pack(String version) {
        return "name: tienda\nversion: " + version + "\nparams: { moneda: oro }\n"
                + "migrations:\n  \"1.1.0\": [ log: \"migrando {var.from} a {var.to}\" ]\n";
    }

    /**
     * base is a template with default n = 1; diaria extends it with n = 5 and its own command, and
     * ${moneda} comes from the pack params, so /diaria prints "+5 oro".
     */
    private static final String TEMPLATES = """
            base:
              template: true
              params: { n: 1 }
              trigger: command
              actions: [ message: "+${n} ${moneda}" ]
            diaria: { extends: base, with: { n: 5 }, command: diaria }
            """;

    @Test
    void packLoadsWithParamsAndTemplatesAndMigratesOncePerVersionStep(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("plugins/OmniEvents/rules/tienda");
        write(rules.resolve("pack.yml"), pack("1.0.0"));
        write(rules.resolve("reglas.yml"), TEMPLATES);
        try (TestHost h = TestHost.start(dir)) {
            // First start: no version is recorded yet, so the pack is logged as a first load and
            // no migration runs.
            String out = h.run("tick 1", "join Alex", "Alex: /diaria");
            assertTrue(out.contains("Paquete tienda: primera carga, versión 1.0.0"), out);
            assertTrue(out.contains("[Alex] +5 oro"), out);
            assertFalse(out.contains("migrando"), out);
        }
        write(rules.resolve("pack.yml"), pack("1.1.0"));
        // Second start on the same directory finds 1.0.0 recorded and 1.1.0 on disk, so the 1.1.0
        // migration runs with from and to filled in.
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("tick 1");
            assertTrue(out.contains("migrando 1.0.0 a 1.1.0"), out);
        }
        // Third start: the recorded and on-disk versions match, so the migration does not repeat.
        try (TestHost h = TestHost.start(dir)) {
            assertFalse(h.run("tick 1").contains("migrando"));
        }
        assertTrue(Files.readString(dir.resolve("plugins/OmniEvents/data/packs.yml")).contains("tienda: 1.1.0"));
    }

    @Test
    void packDowngradeRunsNoMigrationAndWarnsEachStart(@TempDir Path dir) throws Exception {
        // The recorded version, 2.0.0, is newer than the 1.1.0 pack on disk.
        write(dir.resolve("plugins/OmniEvents/data/packs.yml"), "tienda: 2.0.0\n");
        write(dir.resolve("plugins/OmniEvents/rules/tienda/pack.yml"), pack("1.1.0"));
        // Two starts: the second warning appears only if the first start left the recorded 2.0.0
        // in place rather than lowering it.
        for (int start = 0; start < 2; start++) {
            try (TestHost h = TestHost.start(dir)) {
                String out = h.run("tick 1");
                assertTrue(out.contains("WARNING: Paquete tienda: la versión 1.1.0 es menor que la última cargada (2.0.0)"), out);
                assertFalse(out.contains("migrando"), out);
            }
        }
    }

    @Test
    void packWithUnmetRequiresDoesNotLoad(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("plugins/OmniEvents/rules");
        write(rules.resolve("tienda/pack.yml"), pack("1.0.0"));
        // extra needs tienda 2.0.0 or later while tienda is 1.0.0, so extra and its /bono rule
        // stay unloaded, and the reason is read from the startup log.
        write(rules.resolve("extra/pack.yml"), "name: extra\nrequires: { packs: { tienda: \">=2.0.0\" } }\n");
        write(rules.resolve("extra/reglas.yml"), "bono: { trigger: command, command: bono, actions: [ message: bono ] }\n");
        try (TestHost h = TestHost.start(dir)) {
            assertTrue(h.startup.contains("necesita el paquete tienda >=2.0.0 y hay 1.0.0: el paquete no carga"), h.startup);
            assertFalse(h.run("join Alex", "Alex: /bono").contains("[Alex] bono"));
        }
    }
}
