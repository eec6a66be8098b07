/*
 * Plugin entry point that wires the firewall together. onEnable sets the shared static instance,
 * opens the log file, loads settings, registers the packet filter and starts the counter-reset
 * timer. The static maps hold per-address packet counts for the current window, and banips holds
 * blocked addresses. The filter updates the counts and calls shield, which adds an address, sends
 * warnings and schedules its removal. Settings are plain fields refreshed by loadConfig, which the
 * reload command also calls.
 */
package net.albenor.firewall;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.albenor.firewall.core.FrequencyResetTask;
import net.albenor.firewall.core.GreatFireWallFilter;
import net.albenor.firewall.core.UpdaterInjection;
import net.albenor.firewall.metrics.MetricsLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin {

    public static Main instance;
    public static Logger logger;
    public static FileLogger fileLogger;
    public FrequencyResetTask tasks;
    public static Map<String, Integer> recordPing = new HashMap<>();//用于记录IP发送数据包的频率
    /**
     * Per-address count of login attempts in the current window, kept like recordPing and cleared
     * by FrequencyResetTask.
     */
    public static Map<String, Integer> recordJoin = new HashMap<>();
    /**
     * Copy-on-write list, so the command handler can iterate it while packet threads and unban
     * tasks add and remove entries; an address shielded again appears more than once.
     */
    public static List<String> banips = new CopyOnWriteArrayList<>();
    // 配置文件 开始
    public boolean enablePing;
    public int pingPacketIn10SecPerIP;
    public int joinRequestIn10SecPerIP;
    /**
     * Ban durations in seconds; shield converts them to ticks at 20 per second.
     */
    public long banTimeOnOverclockingPing;
    public long banTimeOnOverclockingJoin;
    public boolean warningConsole;
    public boolean warningOPs;
    //配置文件 结束

    @Override
    public void onEnable() {
        // Set first because the command handler, the filter and the reset task all reach the
        // plugin through this static field.
        Main.instance = this;
        Main.logger = this.getLogger();
        getDataFolder().mkdirs();
        Main.fileLogger = new FileLogger(new File(getDataFolder(), "logs.txt"));

        try {
            UpdaterInjection.inject("com.comphenix.protocol.metrics.Updater");
        } catch (Exception ex) {
            Main.logger.warning("Can not inject ProtocolLib's Updater to close auto update");
            ex.printStackTrace();
        }

        // Loaded before the filter is created, so the thresholds are in place when the first
        // packet arrives.
        this.loadConfig();
        try {
            new GreatFireWallFilter();
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                // When the filter cannot be created, the plugin blocks this thread for 20 seconds
                // and then disables itself.
                Thread.sleep(20 * 1000L);
            } catch (InterruptedException e) {
            }
            this.disable();
        }
        // Either failure path above disables the plugin, so the remaining setup is skipped.
        if (!this.isEnabled()) {
            return;
        }

        this.tasks = new FrequencyResetTask();
        this.tasks.start();

        try {
            MetricsLite metrics = new MetricsLite(this);
            metrics.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        if (Main.fileLogger != null) {
            try {
                Main.fileLogger.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void loadConfig() throws RuntimeException {
        // saveDefaultConfig only writes the bundled config when none exists, and reloadConfig
        // rereads the file, so edits made while the server runs are picked up; missing keys read
        // as false or 0.
        this.saveDefaultConfig();
        this.reloadConfig();
        FileConfiguration config = this.getConfig();
        this.enablePing = config.getBoolean("enablePing");
        this.pingPacketIn10SecPerIP = config.getInt("pingPacketIn10SecPerIP");
        this.joinRequestIn10SecPerIP = config.getInt("joinRequestIn10SecPerIP");
        this.banTimeOnOverclockingPing = config.getLong("banTimeOnOverclockingPing");
        this.banTimeOnOverclockingJoin = config.getLong("banTimeOnOverclockingJoin");
        this.warningConsole = config.getBoolean("warningConsole");
        this.warningOPs = config.getBoolean("warningOPs");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("firewall")) {
            FireWallCommand.execute(sender, args);
            // Returning true keeps Bukkit from printing the command's usage text.
            return true;
        }
        return false;
    }

    /**
     * 对某IP进行屏蔽.
     *
     * @param address 被屏蔽的IP
     * @param time 屏蔽的时间
     * @param reason 屏蔽的原因
     */
    public void shield(String address, long time, Reason reason) {
        // Added before the warnings, so the filter starts cancelling this address's packets at
        // once.
        banips.add(address);
        if (reason.equals(Reason.OVERCLOCKING_PING_PACKET_ATTACK)) {
            if (this.warningConsole) {
                logger.log(Level.WARNING, "Detected of ping packet attack from {0}", address);
            }
            if (this.warningOPs) {
                this.sendMessageToOPs(ChatColor.BLUE + "[" + ChatColor.DARK_RED + "GFW" + ChatColor.BLUE + "] " + ChatColor.RED + "检测到来自" + ChatColor.GOLD + address + ChatColor.RED + "的高频Ping请求," + "已将其屏蔽" + ChatColor.GREEN + this.banTimeOnOverclockingPing + ChatColor.RED + "秒!");
            }
            fileLogger.log(Level.WARNING, "Detected of ping packet attack from {0}", address);
        } else if (reason.equals(Reason.FAKE_PLAYER_ATTACK)) {
            if (this.warningConsole) {
                logger.log(Level.WARNING, "Detected of fake player attack from {0}", address);
            }
            if (this.warningOPs) {
                this.sendMessageToOPs(ChatColor.BLUE + "[" + ChatColor.DARK_RED + "GFW" + ChatColor.BLUE + "] " + ChatColor.RED + "检测到来自" + ChatColor.GOLD + address + ChatColor.RED + "的高频进入服务器请求," + "已将其屏蔽" + ChatColor.GREEN + this.banTimeOnOverclockingJoin + ChatColor.RED + "秒!");
            }
            fileLogger.log(Level.WARNING, "Detected of fake player attack from {0}", address);
        }

        // time counts seconds and one second is 20 ticks, so a time of 60 schedules the removal
        // 1200 ticks later; each run removes one occurrence of the address.
        new BukkitRunnable() {//一定时间以上解除屏蔽
            @Override
            public void run() {
                banips.remove(address);
            }
        }.runTaskLaterAsynchronously(this, time * 20);
    }

    public void sendMessageToOPs(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Warnings reach operators and any player granted gfw.warning.
            if (player.isOp() || player.hasPermission("gfw.warning")) {
                player.sendMessage(message);
            }
        }
    }

    public void disable() {
        Bukkit.getPluginManager().disablePlugin(this);
    }

    public static enum Reason {

        OVERCLOCKING_PING_PACKET_ATTACK,
        FAKE_PLAYER_ATTACK
    }
}
