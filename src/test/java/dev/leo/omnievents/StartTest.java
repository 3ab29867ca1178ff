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
            assertTrue(h.startup.contains("reglas cargadas"), h.startup);
        }
    }
}
