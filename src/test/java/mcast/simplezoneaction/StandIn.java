/*
 * Wraps a standin.Console around a Server that appends every printed line to output. Tests use it
 * to run console lines and get back only the text those lines printed. Helpers build a zone by
 * clicking as a temporary op, edit config.yml and reload, locate a zone file, and assert on text.
 */
package mcast.simplezoneaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;

/**
 * The plugin enabled from target/classes by the stand-in server's loader, driven by console lines.
 */
final class StandIn {
    final List<String> output = new ArrayList<>();
    final Server server = new Server(output::add);
    final File dataFolder;
    final Console console;

    StandIn(Path folder) throws Exception {
        // The plugin is loaded from target/classes, so the main classes must be compiled before
        // the tests run.
        console = new Console(server, new File("target/classes"), folder.toFile());
        dataFolder = new File(folder.toFile(), "Mcast-SimpleZoneAction");
    }

    /** Handles the lines and returns what they printed. */
    String run(String... lines) {
        // Starting the slice at the current size skips lines printed before this call.
        int start = output.size();
        for (String line : lines) {
            console.handle(line);
        }
        return String.join("\n", output.subList(start, output.size()));
    }

    /** An op joins, clicks the two corner blocks (made stone first) and leaves. */
    String zone(String name, int x1, int y1, int z1, int x2, int y2, int z2) {
        String first = x1 + " " + y1 + " " + z1;
        String second = x2 + " " + y2 + " " + z2;
        // Stone is set at both corners so each click hits a block. builder quits at the end so no
        // extra player stays online.
        return run("join builder op", "setblock world " + first + " stone", "setblock world " + second + " stone",
                "as builder zoneaction setZone " + name, "look builder " + first, "left builder",
                "look builder " + second, "left builder", "quit builder");
    }

    /** Sets a value in the plugin's config.yml and reloads the plugin. */
    String config(String path, Object value) throws IOException {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
        return run("zoneaction reload");
    }

    File zoneFile(String name) {
        // The name is used as given, so tests pass the normalized, lower-case key.
        return new File(dataFolder, "zones/" + name + ".yml");
    }

    static void has(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), () -> "missing \"" + text + "\" in:\n" + output);
        }
    }

    static void hasNot(String output, String... texts) {
        for (String text : texts) {
            assertFalse(output.contains(text), () -> "unexpected \"" + text + "\" in:\n" + output);
        }
    }
}
