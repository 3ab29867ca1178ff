/*
 * Checks the core rule engine end to end: event triggers, conditions with deny, else and any-of
 * counting, all-or-nothing costs, world and permission filters, priority order, cancelling, timers
 * and clocks, state rules, command options and calls between rules. Each test starts a TestHost,
 * writes rules to prueba.yml, then either scripts players through run or fires Bukkit events
 * directly and reads the host's accumulated output. Assertions look for lines tagged with the
 * receiving player, such as "[Alex] ...", and for text that must be absent.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinLivingEntity;
import standin.server.StandinPlayer;

class RulesTest {

    /** Alex breaks the block at 0 64 0, made of {@code type}. */
    private static void breakBlock(TestHost h, Material type) {
        // Callers must have joined Alex first; the block is retyped in place before the break
        // event so the rule sees the chosen material.
        Player p = h.host.server().getPlayerExact("Alex");
        var b = p.getWorld().getBlockAt(0, 64, 0);
        b.setType(type);
        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(b, p));
    }

    /**
     * Adds up diamonds across every inventory slot, skipping empty (null) slots, so stacks split
     * over several slots are counted together.
     */
    private static int diamonds(Player p) {
        int n = 0;
        for (ItemStack i : p.getInventory().getContents()) if (i != null && i.getType() == Material.DIAMOND) n += i.getAmount();
        return n;
    }

    @Test
    void eventRuleFiresOnItsGameEvent(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    minar:
                      trigger: block_break
                      conditions: [ "block.type == 'DIAMOND_ORE'" ]
                      actions: [ message: "minaste {lower(block.type)}" ]
                    """);
            h.run("join Alex");
            // The stone break fails the condition and prints nothing; only the diamond ore break
            // fires, and lower() turns DIAMOND_ORE into diamond_ore.
            breakBlock(h, Material.STONE);
            breakBlock(h, Material.DIAMOND_ORE);
            String out = h.host.output();
            assertTrue(out.contains("[Alex] minaste diamond_ore") && !out.contains("minaste stone"), out);
        }
    }

    @Test
    void aSneakingPlayersClickIsAShiftClick(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    clic:
                      trigger: player_interact
                      conditions: [ "action == 'SHIFT_RIGHT_CLICK'" ]
                      actions: [ message: "clic agachado" ]
                    """);
            h.run("join Alex");
            Player p = h.host.server().getPlayerExact("Alex");
            // A plain right click on air with no item or block; the same event object is fired
            // twice, before and after Alex starts sneaking, which turns it into the
            // SHIFT_RIGHT_CLICK the condition wants.
            var click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, null, null, null, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(click);
            assertFalse(h.host.output().contains("clic agachado"));
            p.setSneaking(true);
            Bukkit.getPluginManager().callEvent(click);
            assertTrue(h.host.output().contains("[Alex] clic agachado"));
        }
    }

    @Test
    void killsBuildTheExampleStreakAndADeathEndsIt(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // No rule file is written, so the streak messages come from rules the host starts
            // with.
            h.run("join Alex", "join Bea");
            StandinPlayer alex = (StandinPlayer) Bukkit.getPlayerExact("Alex");
            // Three zombies spawned at Alex and killed by him raise his streak to 3.
            for (int i = 0; i < 3; i++) {
                ((StandinLivingEntity) alex.getWorld().spawnEntity(alex.getLocation(), EntityType.ZOMBIE)).killedBy(alex);
            }
            String out = h.run("tick 1");
            assertTrue(out.contains("[Alex actionbar] ⚔ Racha: 3 bajas"), out);
            // Alex's death ends his streak: Bea is told its length, her own kill starts her streak
            // at 1, and Alex's racha variable is cleared.
            alex.killedBy((Player) Bukkit.getPlayerExact("Bea"));
            out = h.run("tick 1");
            assertTrue(out.contains("[Bea] Alex cayó tras una racha de 3 bajas."), out);
            assertTrue(out.contains("[Bea actionbar] ⚔ Racha: 1 bajas"), out);
            assertTrue(h.run("omni var get Alex racha").contains("nulo"));
        }
    }

    @Test
    void denyRunsInsteadOfElseAndAnyOfCountsMatches(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    puerta:
                      trigger: command
                      command: puerta
                      conditions:
                        - expr: "default(pvar.n, 0) >= 1"
                          deny: [ message: "deny" ]
                        - any: 2
                          of: [ "pvar.n >= 2", "pvar.n >= 3", "pvar.n == 5" ]
                      actions: [ message: "pasa" ]
                      else: [ message: "else" ]
                    """);
            // With n unset, default gives 0 and the first condition fails, so its deny runs and
            // else does not.
            String a = h.run("join Alex", "Alex: /puerta");
            // n = 2: the first condition passes, but of 2 >= 2, 2 >= 3 and 2 == 5 only one holds,
            // short of the two required, so else runs.
            String b = h.run("omni var set Alex n 2", "Alex: /puerta");
            // n = 3: both 3 >= 2 and 3 >= 3 hold, meeting any: 2, so the actions run.
            String c = h.run("omni var set Alex n 3", "Alex: /puerta");
            assertTrue(a.contains("[Alex] deny") && !a.contains("[Alex] else"), a);
            assertTrue(b.contains("[Alex] else") && !b.contains("pasa"), b);
            assertTrue(c.contains("[Alex] pasa"), c);
        }
    }

    @Test
    void costIsPaidWholeOrNotAtAll(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    compra:
                      trigger: command
                      command: compra
                      cost: { levels: 3, items: "DIAMOND;2", pvar.fichas: 1 }
                      actions: [ message: "pagado" ]
                      on_cost_fail: [ message: "falta {var.cost_missing}" ]
                    """);
            h.run("join Alex", "omni var set Alex fichas 1");
            Player p = h.host.server().getPlayerExact("Alex");
            p.setLevel(5);
            p.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            // Alex has 5 levels, 3 diamonds and 1 ficha, enough for the whole cost, leaving 2
            // levels and 1 diamond and spending the ficha.
            assertTrue(h.run("Alex: /compra").contains("[Alex] pagado"));
            assertEquals(2, p.getLevel());
            assertEquals(1, diamonds(p));
            // Only the levels are short now: nothing is taken.
            p.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
            // Diamonds are back to 2 and fichas to 1, but levels stay at 2, below the 3 required;
            // the checks that follow confirm fichas, levels and diamonds are all untouched.
            String out = h.run("omni var set Alex fichas 1", "Alex: /compra", "omni var get Alex fichas");
            assertTrue(out.contains("[Alex] falta") && out.contains("fichas = 1"), out);
            assertEquals(2, p.getLevel());
            assertEquals(2, diamonds(p));
        }
    }

    @Test
    void wrongWorldOrMissingPermissionDoesNotFire(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    lejos: { trigger: command, command: lejos, worlds: [ world_nether ], actions: [ message: "lejos ok" ] }
                    aqui: { trigger: command, command: aqui, worlds: [ world ], actions: [ message: "aqui ok" ] }
                    vip: { trigger: command, command: vip, permission: omni.vip, actions: [ message: "vip ok" ] }
                    """);
            // Alex is in the world named world, so only aqui passes its world filter, and vip
            // stays silent until the permission is granted.
            String out = h.run("join Alex", "Alex: /lejos", "Alex: /aqui", "Alex: /vip");
            assertTrue(out.contains("aqui ok") && !out.contains("lejos ok") && !out.contains("vip ok"), out);
            ((StandinPlayer) h.host.server().getPlayerExact("Alex")).setPermission("omni.vip", true);
            assertTrue(h.run("Alex: /vip").contains("[Alex] vip ok"));
        }
    }

    @Test
    void rulesOnOneEventRunInPriorityOrder(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // Rules are declared out of order; on one block break they must run from lowest to
            // highest, with the rule that sets no priority running between low and high.
            h.rules("prueba.yml", """
                    p4: { trigger: block_break, priority: high, actions: [ message: "p4" ] }
                    p1: { trigger: block_break, priority: lowest, actions: [ message: "p1" ] }
                    p5: { trigger: block_break, priority: highest, actions: [ message: "p5" ] }
                    p3: { trigger: block_break, actions: [ message: "p3" ] }
                    p2: { trigger: block_break, priority: low, actions: [ message: "p2" ] }
                    """);
            h.run("join Alex");
            breakBlock(h, Material.STONE);
            String out = h.host.output();
            // Collects the rule tags in the order they were printed to Alex and joins them, so any
            // change in order changes the string.
            assertEquals("p1p2p3p4p5", Pattern.compile("\\[Alex\\] (p\\d)").matcher(out).results()
                    .map(m -> m.group(1)).collect(Collectors.joining()), out);
        }
    }

    @Test
    void cancelActionCancelsTheEventForTheServer(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    filtro:
                      trigger: player_chat
                      conditions: [ "message contains 'feo'" ]
                      actions: [ cancel ]
                    """);
            // The cancelled chat line is not delivered, so only the harmless one reaches the
            // output.
            String out = h.run("join Alex", "Alex: algo bonito", "Alex: algo feo");
            assertTrue(out.contains("algo bonito") && !out.contains("algo feo"), out);
        }
    }

    @Test
    void timerAndClockRulesFireAsTicksPass(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            ZonedDateTime now = ZonedDateTime.now();
            // The clock times are the current minute and the next in HH:MM form, so the clock
            // still matches if the minute changes while the test runs.
            h.rules("prueba.yml", """
                    cada: { trigger: timer, every: 1s, actions: [ message: "tic" ] }
                    reloj: { trigger: clock, at: [ "%tR", "%tR" ], actions: [ broadcast: "son las {time}" ] }
                    """.formatted(now, now.plusMinutes(1)));
            h.run("join Alex");
            // every: 1s is 20 ticks: after 19 the timer has not fired, and the 20th tick fires it.
            String out = h.run("tick 19");
            assertFalse(out.contains("tic"), out);
            out = h.run("tick 1");
            assertTrue(out.contains("[Alex] tic") && out.contains("[Alex] son las "), out);
        }
    }

    @Test
    void stateRuleRunsOnEnterAndOnExitAsWhenChanges(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    rico:
                      trigger: state
                      when: "default(pvar.oro, 0) >= 10"
                      on_enter: [ message: "rico con {pvar.oro}" ]
                      on_exit: [ message: "ya no" ]
                    """);
            // oro 12 enters the state and runs on_enter; raising it to 20 keeps the state true, so
            // on_enter does not run again.
            String out = h.run("join Alex", "omni var set Alex oro 12", "tick 1", "omni var set Alex oro 20", "tick 1");
            assertTrue(out.contains("[Alex] rico con 12") && !out.contains("rico con 20"), out);
            // Dropping oro to 3 makes when false, so on_exit runs.
            assertTrue(h.run("omni var set Alex oro 3", "tick 1").contains("[Alex] ya no"));
        }
    }

    @Test
    void ruleCommandHasAliasesPermissionAndTab(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    tirar:
                      trigger: command
                      command:
                        name: tirar
                        aliases: [ lanzar ]
                        permission: omni.tirar
                        tab: [ [ alto, bajo ], "{players}" ]
                      actions: [ message: "tiras {args[0]} a {args[1]}" ]
                    """);
            // The alias reaches the rule, but without omni.tirar the command answers with the
            // permission message and the actions do not run.
            String out = h.run("join Alex", "Alex: /lanzar alto Alex");
            assertTrue(out.contains("No tienes permiso") && !out.contains("tiras"), out);
            StandinPlayer alex = (StandinPlayer) h.host.server().getPlayerExact("Alex");
            alex.setPermission("omni.tirar", true);
            assertTrue(h.run("Alex: /lanzar alto Alex").contains("[Alex] tiras alto a Alex"));
            var map = h.host.server().getCommandMap();
            // Tab lists work per argument: the first offers alto or bajo filtered by the prefix
            // "b", the second expands {players} to online names starting with "A", and completion
            // also works through the alias.
            assertEquals(List.of("bajo"), map.tabComplete(alex, "tirar b"));
            assertEquals(List.of("Alex"), map.tabComplete(alex, "lanzar alto A"));
        }
    }

    @Test
    void callRunsAnotherRuleWithItsArgsAndCaller(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    sumar: { trigger: call, args: [ n ], actions: [ message: "suma {var.n + 1} desde {var.caller}" ] }
                    llamar: { trigger: command, command: llamar, actions: [ "call: sumar; n=4" ] }
                    """);
            // call passes n = 4, so {var.n + 1} shows 5, and var.caller holds the calling rule's
            // name.
            assertTrue(h.run("join Alex", "Alex: /llamar").contains("[Alex] suma 5 desde llamar"));
        }
    }
}
