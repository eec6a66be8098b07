package net.albenor.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Starts the module's plug-in (target/classes) in the stand-in server and types console lines. */
public abstract class PluginTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected StandInServer server;
    protected JavaPlugin plugin;

    /** Starts the server; configLines, if any, are the plug-in's config.yml beforehand. */
    protected String start(String version, String... configLines) throws Exception {
        if (configLines.length > 0) write("plugins/GreatFireWall/config.yml", configLines);
        server = new StandInServer(folder.getRoot(), version, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = server.load(new File("target/classes"));
        return printed();
    }

    /** Types the lines at the console and returns what the server printed. */
    protected String type(String... lines) throws IOException {
        for (String line : lines) server.line(line);
        return printed();
    }

    protected String printed() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** /firewall remove and clear, with 203.0.113.7 and 203.0.113.9 blocked. */
    protected void assertRemoveAndClear() throws IOException {
        assertTrue(type("firewall remove").contains("§c参数不正确!请使用 §e/firewall remove §o<IP>"));
        assertTrue(type("firewall remove 203.0.113.99").contains("§c该IP不存在!"));
        assertTrue(type("firewall remove 203.0.113.7").contains("§a已移除."));
        assertTrue(type("firewall list").contains("屏蔽名单: §6203.0.113.9\n"));
        assertTrue(type("firewall clear").contains("§a已清空."));
        assertTrue(type("firewall list").contains("屏蔽名单: §6无"));
    }

    /** /firewall clear from a player who is not an operator gets the message and nothing else. */
    protected void assertRefusedToNonOperator(String message) throws IOException {
        type("join 198.51.100.5 Bob");
        Player bob = server.getOnlinePlayers().iterator().next();
        Bukkit.getPluginCommand("firewall").execute(bob, "firewall", new String[] {"clear"});
        assertEquals("to Bob: " + message + "\n", printed());
    }

    protected static String[] times(int count, String line) {
        return Collections.nCopies(count, line).toArray(new String[0]);
    }

    protected File file(String path) {
        return new File(folder.getRoot(), path);
    }

    protected String read(String path) throws IOException {
        return Files.readString(file(path).toPath());
    }

    protected void write(String path, String... lines) throws IOException {
        Files.createDirectories(file(path).getParentFile().toPath());
        Files.write(file(path).toPath(), Arrays.asList(lines));
    }
}
