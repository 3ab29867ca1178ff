/*
 * Exercises OmniEvents against each optional integration it plugs into: Vault money, WorldGuard
 * regions, PlaceholderAPI, Citizens NPC clicks, received-chat packets and the public API used by
 * other plug-ins. Each test starts a TestHost in a fresh temporary directory, sometimes naming the
 * integration plug-in to load with it, writes a rule file and drives players with scripted lines
 * through run, checking the text it returns. Some steps skip the script and fire Bukkit events or
 * call the integration's own API directly, then read results from the event object, the service or
 * the player.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import dev.leo.omnievents.api.OmniEventsAPI;
import dev.leo.omnievents.api.OmniRuleFireEvent;
import dev.leo.omnievents.trigger.ReceivedChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinLivingEntity;

class IntegrationsTest {

    /**
     * Finds an online player by exact name on the host's server; callers must have run a "join"
     * line for that name first.
     */
    private static Player player(TestHost h, String name) {
        return h.host.server().getPlayerExact(name);
    }

    @Test
    void vaultMoneyIsGivenTakenAndPaidAsCost(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir, "Vault")) {
            h.rules("dinero.yml", """
                    premio: { trigger: command, command: premio, actions: [ give_money: 30 ] }
                    multa: { trigger: command, command: multa, actions: [ take_money: 5 ] }
                    comprar:
                      trigger: command
                      command: comprar
                      cost: { money: 20 }
                      actions: [ message: "comprado, quedan {money()}" ]
                      on_cost_fail: [ message: "faltan {var.cost_missing}" ]
                    """);
            // Balance trace: /premio gives 30, /multa takes 5 leaving 25, the first /comprar pays
            // 20 leaving 5, and the second finds 5 against a cost of 20, so on_cost_fail runs with
            // 15 missing.
            String out = h.run("join Alex", "Alex: /premio", "Alex: /multa", "Alex: /comprar", "Alex: /comprar");
            assertTrue(out.contains("[Alex] comprado, quedan 5"), out);
            assertTrue(out.contains("[Alex] faltan $15.00"), out);
            // Reads the balance from the Economy service registered with Bukkit, so the check
            // covers money actually moved and not just printed text.
            Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            assertEquals(5.0, eco.getBalance(player(h, "Alex")));
        }
    }

    @Test
    void worldGuardRegionsFireEnterAndLeaveAndAnswerInRegion(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir, "WorldGuard")) {
            h.rules("zonas.yml", """
                    entra: { trigger: region_enter, actions: [ message: "entras a {region.id}" ] }
                    sale: { trigger: region_leave, actions: [ message: "sales de {region.id}" ] }
                    donde: { trigger: command, command: donde, actions: [ message: "dentro: {in_region('spawn')}" ] }
                    """);
            var world = h.host.server().getWorld("world");
            // The region goes into WorldGuard's own container for this world and spans x and z 100
            // to 110 at every height from 0 to 255, so (105, 64, 105) is inside and (0, 64, 0) is
            // outside.
            WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world))
                    .addRegion(new ProtectedCuboidRegion("spawn", BlockVector3.at(100, 0, 100), BlockVector3.at(110, 255, 110)));
            h.run("join Alex");
            player(h, "Alex").teleport(new Location(world, 105, 64, 105));
            // Each /donde output must also carry the enter or leave message, so the teleport has
            // to be noticed by the time the next scripted command is handled.
            String in = h.run("Alex: /donde");
            player(h, "Alex").teleport(new Location(world, 0, 64, 0));
            String out = h.run("Alex: /donde");
            assertTrue(in.contains("[Alex] entras a spawn") && in.contains("[Alex] dentro: true"), in);
            assertTrue(out.contains("[Alex] sales de spawn") && out.contains("[Alex] dentro: false"), out);
        }
    }

    @Test
    void placeholderApiFillsTextAndServesTheOmniExpansion(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir, "PlaceholderAPI")) {
            h.rules("papi.yml", "puntos: { trigger: command, command: puntos, actions: [ message: \"tienes %omni_var_puntos%\" ] }\n");
            // The player variable fills the %omni_var_...% placeholder inside a rule message,
            // while the global one is read by calling PlaceholderAPI directly, showing the omni
            // expansion also answers outside rules.
            String out = h.run("join Alex", "omni var set Alex puntos 7", "omni var set global ronda 3", "Alex: /puntos");
            assertTrue(out.contains("[Alex] tienes 7"), out);
            assertEquals("ronda 3", PlaceholderAPI.setPlaceholders(player(h, "Alex"), "ronda %omni_gvar_ronda%"));
        }
    }

    @Test
    void citizensNpcClickFiresNpcClick(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("npc.yml", "tendero: { trigger: npc_click, actions: [ message: \"hablas con {npc.name}\" ] }\n");
            h.run("join Alex");
            Player alex = player(h, "Alex");
            // Citizens marks its NPC entities with the "NPC" metadata, which is what Npcs.isNpc reads.
            var npc = new StandinLivingEntity(EntityType.VILLAGER, UUID.randomUUID(), alex.getLocation()) {
                @Override
                public boolean hasMetadata(String key) {
                    return key.equals("NPC");
                }
            };
            npc.customName(Component.text("Tendero"));
            // The click is fired outside run, so its message is read from the output of the
            // following one-tick step.
            Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(alex, npc, EquipmentSlot.HAND));
            String out = h.run("tick 1");
            assertTrue(out.contains("[Alex] hablas con Tendero"), out);
        }
    }

    @Test
    void receivedChatRuleCancelsTheMessage(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("oido.yml", """
                    filtro:
                      trigger: player_receive_chat
                      conditions: [ "message contains 'secreto'" ]
                      actions: [ cancel ]
                    """);
            h.run("join Alex");
            // ProtocolLib cannot run on the stand-in: the rule side is driven by the event ChatPackets
            // fires for each chat packet a player receives, fired here from a network-like thread.
            List<ReceivedChatEvent> events = new ArrayList<>();
            for (String text : List.of("un secreto", "hola")) {
                // The events are built before the thread starts so the test keeps a reference to
                // each and can read its cancelled flag later; only the first text contains
                // 'secreto'.
                events.add(new ReceivedChatEvent(true, player(h, "Alex"), text, text, "\"" + text + "\"", "SYSTEM"));
            }
            Thread net = new Thread(() -> events.forEach(Bukkit.getPluginManager()::callEvent));
            net.start();
            // Joining before the assertions makes sure both events have been handled and the
            // listener's writes to the cancelled flags are visible to this thread.
            net.join();
            assertTrue(events.get(0).isCancelled());
            assertFalse(events.get(1).isCancelled());
        }
    }

    /** Another plug-in: listens to OmniRuleFireEvent and reaches OmniEvents through its API. */
    public static final class Oyente extends JavaPlugin implements Listener {
        /**
         * Static so the test can read what the server-created instance heard; each entry reads
         * "rule trigger player branch", and the list is never cleared.
         */
        static final List<String> heard = new ArrayList<>();

        @Override
        public void onEnable() {
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void on(OmniRuleFireEvent e) {
            heard.add(e.getRule() + " " + e.getTrigger() + " " + e.getPlayer().getName() + " " + e.getBranch());
        }
    }

    @Test
    void anotherPluginHearsRuleFiresThroughTheApi(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            h.rules("api.yml", "saludo: { trigger: command, command: saludo, actions: [ set: pvar.visto = 1 ] }\n");
            Path oyente = Files.createDirectories(dir.resolve("oyente"));
            // A minimal plugin.yml whose main names the nested Oyente class, so the server loads
            // it from this directory like any other plug-in.
            Files.writeString(oyente.resolve("plugin.yml"),
                    "name: Oyente\nversion: 1.0\nmain: " + Oyente.class.getName() + "\n");
            var pm = h.host.server().pluginManager();
            pm.enablePlugin(pm.loadPlugin(oyente));
            h.run("join Alex", "Alex: /saludo");
            // Expected entry: rule saludo, fired by its command trigger for Alex, running its
            // actions branch.
            assertTrue(Oyente.heard.contains("saludo command Alex actions"), Oyente.heard.toString());
            assertSame(pm.getPlugin("OmniEvents"), OmniEventsAPI.get());
            // The pvar set by the rule reads back through the API's data store as the number 1.0.
            assertEquals(1.0, OmniEventsAPI.get().data().player(player(h, "Alex").getUniqueId()).get("visto"));
            // Once the host stops, the API hands out no plug-in instance.
            h.stop();
            assertNull(OmniEventsAPI.get());
        }
    }
}
