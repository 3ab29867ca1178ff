/*
 * Checks where variables are kept and how long they last. Player and global variables must survive
 * a restart, and an offline player's variable can be read by name. Variables can also sit on an
 * entity, an item or a block, where a broken block loses its own. An expired variable fires
 * var_expire. Tests that restart use two try blocks on the same folder, so closing the first one
 * saves the data the second one reads.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariablesTest {

    @Test
    void playerAndGlobalVariablesAreSavedAndLoadedOnJoin(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    sumar: { trigger: command, command: sumar, actions: [ "set: pvar.gemas += 5", "set: gvar.total += 2" ] }
                    hola: { trigger: player_join, actions: [ message: "gemas {pvar.gemas}, total {gvar.total}" ] }
                    """);
            // Two runs of /sumar take unset values from 0: gemas 5 + 5 = 10 and total 2 + 2 = 4.
            h.run("join Alex", "Alex: /sumar", "Alex: /sumar");
        }
        // The new server starts with only the saved data, so Alex's join message shows the
        // restored values.
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("join Alex");
            assertTrue(out.contains("[Alex] gemas 10, total 4"), out);
        }
    }

    @Test
    void anOfflinePlayersVariableIsReadByNameWithTheDotsInItsName(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // The name a.b is passed to pvar_of as a quoted string, so its dot stays part of the
            // name.
            h.rules("prueba.yml", "ver: { trigger: command, command: ver, actions: [ message: \"a.b={pvar_of('Alex', 'a.b')}\" ] }\n");
            h.run("join Alex", "omni var set Alex a.b 5");
        }
        // Alex is not online in this run, so Bea can only read his a.b from saved data.
        try (TestHost h = TestHost.start(dir)) {
            String out = h.run("join Bea", "Bea: /ver");
            assertTrue(out.contains("[Bea] a.b=5"), out);
        }
    }

    @Test
    void objectVariablesLiveOnBlockEntityAndItemAndBrokenBlocksLoseThem(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    marcar:
                      trigger: command
                      command: marcar
                      actions:
                        - "set: player.data.m = 'e'"
                        - "set: player.item.data.m = 'i'"
                        - "set: player.location.block.data.m = 'b'"
                    ver: { trigger: command, command: ver, actions: [ message: "{player.data.m}{player.item.data.m}{player.location.block.data.m}" ] }
                    roto: { trigger: block_break, actions: [ message: "roto {block.data.m}" ] }
                    """);
            h.run("join Alex");
            var p = h.host.server().getPlayerExact("Alex");
            // Puts a stick in the held slot and stone at Alex's feet, so that all three data
            // targets exist.
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), new ItemStack(Material.STICK));
            var b = p.getLocation().getBlock();
            b.setType(Material.STONE);
            String out = h.run("Alex: /marcar", "Alex: /ver");
            assertTrue(out.contains("[Alex] eib"), out);
            // The break event is sent straight to the plug-in manager, so what it prints is read
            // with host.output() rather than from run. Afterwards /ver shows only "ei": the broken
            // block's m is gone.
            Bukkit.getPluginManager().callEvent(new BlockBreakEvent(b, p));
            out = h.host.output() + h.run("Alex: /ver");
            assertTrue(out.contains("[Alex] roto b") && out.contains("[Alex] ei\n"), out);
        }
    }

    @Test
    void expiredVariableFiresVarExpire(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("prueba.yml", """
                    bono: { trigger: command, command: bono, actions: [ { set: "pvar.bono = 7", expire: 2s } ] }
                    fin: { trigger: var_expire, variables: [ bono ], actions: [ message: "caduca {variable} = {value} ({scope})" ] }
                    """);
            // Twenty ticks is about 1 s, short of the 2 s expiry, so nothing may fire yet.
            String out = h.run("join Alex", "Alex: /bono", "tick 20");
            assertFalse(out.contains("caduca"), out);
            // 2.1 s of real time puts the 2 s expiry behind, and the next ticks let var_expire
            // fire with name, value and scope.
            Thread.sleep(2100);
            out = h.run("tick 20");
            assertTrue(out.contains("[Alex] caduca bono = 7 (pvar)"), out);
        }
    }
}
