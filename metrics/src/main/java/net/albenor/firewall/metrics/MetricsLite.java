package net.albenor.firewall.metrics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Reports the plug-in's use (plug-in name and version, server version, players online and this
 * server's guid) to the address in plugins/PluginMetrics/config.yml, unless opt-out is true there.
 */
public class MetricsLite {

    private static final long PING_INTERVAL = 15 * 60 * 20L; // 15 minutes in ticks

    private final Plugin plugin;
    private final YamlConfiguration configuration;

    /**
     * Loads plugins/PluginMetrics/config.yml, or creates it with a new guid and the address of
     * this machine.
     */
    public MetricsLite(Plugin plugin) throws IOException {
        this.plugin = plugin;
        File configurationFile = new File(new File(plugin.getDataFolder().getParentFile(), "PluginMetrics"), "config.yml");
        configuration = YamlConfiguration.loadConfiguration(configurationFile);
        if (!configuration.contains("guid")) {
            configuration.set("opt-out", false);
            configuration.set("guid", UUID.randomUUID().toString());
            configuration.set("url", "http://localhost:8080/report");
            configuration.save(configurationFile);
        }
    }

    /**
     * Posts a report at once and every 15 minutes. Returns false, and reports nothing, when the
     * server opted out.
     */
    public boolean start() {
        if (configuration.getBoolean("opt-out")) {
            return false;
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    postPlugin();
                } catch (IOException ex) {
                    // the next report tries again
                }
            }
        }.runTaskTimerAsynchronously(plugin, 0L, PING_INTERVAL);
        return true;
    }

    private void postPlugin() throws IOException {
        String data = "plugin=" + encode(plugin.getDescription().getName())
                + "&version=" + encode(plugin.getDescription().getVersion())
                + "&server=" + encode(Bukkit.getVersion())
                + "&players=" + getOnlinePlayers().size()
                + "&guid=" + encode(configuration.getString("guid"));
        HttpURLConnection connection = (HttpURLConnection) new URL(configuration.getString("url")).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        connection.disconnect();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Bukkit.getOnlinePlayers();
    }
}
