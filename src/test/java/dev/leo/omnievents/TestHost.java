package dev.leo.omnievents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.Host;

/** The plug-in started on the example host in a fresh server folder, as the host's main does. */
final class TestHost implements AutoCloseable {

    final Host host;
    final Path dir;
    final String startup;
    private boolean stopped;

    private TestHost(Host host, Path dir) {
        this.host = host;
        this.dir = dir;
        // Captures what start-up printed, before any line is run.
        this.startup = host.output();
    }

    /** Starts the server in {@code dir} with the named stand-in plug-ins and enables OmniEvents. */
    static TestHost start(Path dir, String... standins) throws Exception {
        // The plug-in is loaded from the compiled classes, resolved against the working directory.
        return new TestHost(Host.start(dir, Path.of("target/classes").toAbsolutePath(), standins), dir);
    }

    /** Plays each line as the host reads it from standard input; returns what they printed. */
    String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(host.run(l));
        return sb.toString();
    }

    /** The plug-in's data folder. */
    Path data() {
        return dir.resolve("plugins/OmniEvents");
    }

    /** Writes a rule file under rules/ and reloads; returns what the reload printed. */
    String rules(String file, String yaml) throws IOException {
        Path p = data().resolve("rules").resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, yaml, StandardCharsets.UTF_8);
        return run("omni reload");
    }

    /** Disables the plug-in and stops the server; returns what that printed. */
    String stop() {
        // Set first, so close() never stops the host a second time, even if this stop throws.
        stopped = true;
        return host.stop();
    }

    @Override
    public void close() {
        // Tests that already called stop() are not stopped again here.
        if (!stopped) stop();
    }
}
