package dev.leo.omnievents;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolCommandsTest {

    @Test
    void explore(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            System.out.println(h.rules("t.yml", """
                marca:
                  trigger: call
                  actions:
                    - give_item: "DIAMOND;1"
                    - set: "player.item.data.marca = 'oro'"
                    - message: "hecho"
                cd:
                  trigger: call
                  cooldown: 1m
                  budget: 1us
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
                """));
            System.out.println(h.run("join Alex", "op Alex", "omni call marca Alex", "Alex: /omni data mano",
                "omni call cd Alex", "omni call cd Alex", "omni cooldown reset cd Alex", "omni call cd Alex",
                "omni call lim Alex", "omni call lim Alex", "omni limit reset lim Alex", "omni call lim Alex",
                "omni stats", "omni cpu", "omni cpu on", "omni call lim", "omni cpu", "omni cpu reset", "omni cpu off",
                "omni triggers", "omni actions", "Alex: /omni item save joya", "omni item list", "omni item delete nada",
                "omni selftest", "omni import conditionalevents"));
        }
    }
}
