/*
 * Checks both ways the editor files are produced: the /omni schema command, which writes into the
 * plug-in's data folder, and SchemaMain.main, which writes to the folder given as its first
 * argument. Both results go through assertWritten, which checks that the two schemas are valid
 * JSON and name a known trigger and action.
 */
package dev.leo.omnievents;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.leo.omnievents.schema.SchemaMain;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's JSON schemas and reference, from /omni schema and from SchemaMain. */
class SchemaTest {

    /** The three files are there: both schemas parse as JSON and name what the code offers. */
    private static void assertWritten(Path folder) throws Exception {
        String rules = Files.readString(folder.resolve("omnievents.schema.json"));
        String pack = Files.readString(folder.resolve("omnievents-pack.schema.json"));
        String ref = Files.readString(folder.resolve("referencia.md"));
        // parseString throws on malformed JSON, so these two lines fail the test on their own
        // without an assert.
        JsonParser.parseString(rules);
        JsonParser.parseString(pack);
        assertTrue(rules.contains("\"player_join\"") && rules.contains("\"give_item\""));
        assertTrue(pack.contains("\"title\": \"pack.yml de OmniEvents\""));
        assertTrue(ref.startsWith("# Referencia de OmniEvents") && ref.contains("`give_item`"));
    }

    @Test
    void schemaCommandWritesTheFiles(@TempDir Path dir) throws Exception {
        try (TestHost h = TestHost.start(dir)) {
            // run joins the output of both lines, so the check also sees text printed during the
            // following tick.
            String out = h.run("omni schema", "tick 1");
            assertTrue(out.contains("Escritos plugins/OmniEvents/omnievents.schema.json y "
                    + "plugins/OmniEvents/referencia.md."), out);
            assertWritten(h.data());
        }
    }

    @Test
    void schemaMainWritesTheFilesToTheGivenFolder(@TempDir Path dir) throws Exception {
        // docs does not exist beforehand, so main has to create the folder.
        Path out = dir.resolve("docs");
        SchemaMain.main(new String[] {out.toString()});
        assertWritten(out);
    }
}
