package net.ralmetix.plugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

import standin.Console;
import standin.StandInServer;

/** The plug-in loaded from target/classes into the stand-in server, driven by console lines. */
final class Fixture {
    final Path dir;
    final StandInServer server;
    final Console console;
    final UpgraderPlugin plugin;

    /** Config lines, if any, are written to plugins/Upgrader/config.yml before the plug-in starts. */
    Fixture(Path dir, String... config) throws Exception {
        this.dir = dir;
        if (config.length > 0) setConfig(config);
        server = new StandInServer(dir.toFile(), null);
        plugin = (UpgraderPlugin) server.load(new File("target/classes")).get(0);
        console = new Console(server);
    }

    void setConfig(String... lines) throws Exception {
        Files.createDirectories(dir.resolve("Upgrader"));
        Files.write(dir.resolve("Upgrader/config.yml"), List.of(lines));
    }

    /** Runs the lines and returns what was shown meanwhile, one string. */
    String run(String... lines) {
        int from = server.output().size();
        for (String line : lines) console.run(line);
        return String.join("\n", server.output().subList(from, server.output().size()));
    }

    String stop() {
        int from = server.output().size();
        console.stop();
        return String.join("\n", server.output().subList(from, server.output().size()));
    }

    /** Opens the upgrader for a new player ("name [join options]") holding the item in hotbar slot 0 and shift-clicks it in. */
    void stake(String who, String item) {
        String player = who.split(" ")[0];
        run("join " + who, "give " + player + " " + item, "chat " + player + " /up", "click " + player + " 54 shift_left");
    }

    /** From the main screen: opens the catalog, pages to the material and chooses it. */
    void target(String player, Material material) {
        int index = plugin.values().catalog().indexOf(material);
        run("click " + player + " 13");
        for (int page = 0; page < index / 45; page++) run("click " + player + " 53");
        run("click " + player + " " + index % 45);
    }

    static long count(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).count();
    }
}
