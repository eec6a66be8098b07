/*
 * Main plugin class, holding the blocked and active address sets, the rate limits, the ban times,
 * the warning switches and the whitelist in public fields. It hands itself to the packet filter,
 * the command handler and the reset task, which reach those fields through it. onEnable opens the
 * log file, loads the config, checks the server version through ProtocolLib and then registers the
 * packet listener and the command. Any failure during registration disables the plugin.
 * blockAddress adds an address to the block set, schedules its release and reports the attack, and
 * the whitelist is the only setting written back to the config file.
 */
package net.albenor.firewall;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.utility.MinecraftVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.albenor.firewall.core.FrequencyResetTask;
import net.albenor.firewall.core.GreatFireWallFilter;
import net.albenor.firewall.metrics.MetricsLite;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class GreatFireWall extends JavaPlugin
{
    private static final Pattern IP_PATTERN =
            Pattern.compile("^([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])$");

    public Logger logger;
    public LogWriter logWriter;
    public final Map<String, Integer> pingRecords = new HashMap<>();
    public final Map<String, Integer> joinRecords = new HashMap<>();
    public final Set<String> blockedAddresses = new HashSet<>();
    /**
     * An address in this set is kept in blockedAddresses past its ban time, because blockAddress's
     * timer only releases an address at a check where the address is absent from this set.
     */
    public final Set<String> activeAddresses = new HashSet<>();
    public FrequencyResetTask checkTask;

    public int pingPacketLimit;
    public int joinRequestLimit;
    public long pingBanTime;
    public long joinBanTime;
    public boolean warningConsole;
    public boolean warningOPs;
    /**
     * Replaced by a new list on every loadConfig, so other code should reach it through this field
     * rather than keep its own reference.
     */
    public List<String> whitelist = new LinkedList<>();

    @Override
    public void onEnable() {
        this.logger = getLogger();

        // 加载日志处理器
        try {
            // Creating the data folder first lets the log file be opened inside it. If opening
            // fails, logWriter stays null, and each log call below checks for that.
            getDataFolder().mkdirs();
            this.logWriter = new LogWriter(new File(this.getDataFolder(), "logs.txt"));
        } catch (FileNotFoundException ex) {}

        // 加载配置文件
        loadConfig();

        // 注册监听器
        try {
            MinecraftVersion mcVer = ProtocolLibrary.getProtocolManager().getMinecraftVersion();
            // Servers older than the WORLD_UPDATE version are refused before any listener is
            // registered.
            if(mcVer.compareTo(MinecraftVersion.WORLD_UPDATE) < 0) {
                getLogger().severe("此插件只能在1.7.2或以上的服务器使用!");
                getLogger().severe("插件将停止运行!");
                disableSelf();
                return;
            }
            ProtocolLibrary.getProtocolManager().addPacketListener(new GreatFireWallFilter(this));
            Bukkit.getPluginCommand("firewall").setExecutor(new FireWallCommand(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                Thread.sleep(2000L);
            } catch (Throwable e) { /* ignored */ }
            disableSelf();
            return;
        }

        //开始检查任务
        checkTask = new FrequencyResetTask(this, 200L);

        // 加载统计信息框架
        try {
            MetricsLite metrics = new MetricsLite(this);
            metrics.start();
        } catch (IOException ex) { /* ignored */ }
    }

    /**
     * Closes the log file, saves the whitelist and stops the periodic task. The null checks cover
     * an enable that stopped early.
     */
    @Override
    public void onDisable() {
        if(logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) { /* ignored */ }
        }
        saveConfig();
        if(checkTask != null) checkTask.cancel();
    }

    /**
     * Re-reading the file before setting the whitelist keeps changes made on disk to other keys
     * since the last load, because only the whitelist key is overwritten.
     */
    @Override
    public void saveConfig() {
        // 重新读取配置文件后写入白名单
        reloadConfig();
        getConfig().set("whitelist", whitelist);
        super.saveConfig();
    }

    public void loadConfig() throws RuntimeException {
        // Writes the bundled default file only when none exists, so the reload below always has a
        // file to read.
        saveDefaultConfig();
        reloadConfig();
        FileConfiguration config = getConfig();

        pingPacketLimit = config.getInt("pingPacketIn10SecPerIP");
        joinRequestLimit = config.getInt("joinRequestIn10SecPerIP");
        pingBanTime = config.getLong("banTimeOnOverclockingPing");
        joinBanTime = config.getLong("banTimeOnOverclockingJoin");
        warningConsole = config.getBoolean("warningConsole");
        warningOPs = config.getBoolean("warningOPs");
        whitelist = new LinkedList<>(config.getStringList("whitelist"));

        // Invalid entries are gathered first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException. The file is rewritten only
        // when something was dropped.
        List<String> removeList = new ArrayList<>(0);
        for(String str : whitelist) {
            if(!isValidIp(str)) {
                getLogger().warning("白名单设置内 "+str+" 不是一个IP,将移除!");
                removeList.add(str);
            }
        }
        if(!removeList.isEmpty()) {
            whitelist.removeAll(removeList);
            saveConfig();
        }
    }

    /**
     * Does nothing once the plugin is disabled. A new address is blocked, and a timer checks it
     * every time*20 ticks, which is every time seconds at Bukkit's usual 20 ticks per second; with
     * time 60 the check runs every 1200 ticks. The address is freed, and the timer cancelled, at
     * the first check where the address is absent from activeAddresses. A repeat call for an
     * already blocked address schedules no second timer but still sends the warnings.
     */
    public void blockAddress(final String address, long time, final AttackType reason) {
        if(!isEnabled()) return;
        if(!blockedAddresses.contains(address)) {
            blockedAddresses.add(address);
            new BukkitRunnable() {
                public void run() {
                    if(!activeAddresses.contains(address)) {
                        blockedAddresses.remove(address);
                        this.cancel();
                    }
                }
            }.runTaskTimer(this, time*20L, time*20L);
        }
        // Console, operator and log-file reports are each gated separately. The console and the
        // file fill the {0} placeholder with the address.
        switch (reason) {
            case OVERCLOCKING_PING_PACKET_ATTACK:
                if(warningConsole) logger.log(Level.WARNING, "Detect of ping packet attack from {0}", address);
                if(warningOPs) broadcastWarning("§9[§cFireWall§9]§r §c检测到来自§6 "+address+" §c的高频Ping请求,已将其屏蔽§a"+time+"§c秒!");
                if(logWriter != null) logWriter.log(Level.WARNING, "Detect of ping packet attack from {0}", address);
                break;
            case FAKE_PLAYER_ATTACK:
                if(warningConsole) logger.log(Level.WARNING, "Detect of fake player attack from {0}", address);
                if(warningOPs) broadcastWarning("§9[§cFireWall§9]§r §c检测到来自§6 "+address+" §c的高频进入服务器请求,已将其屏蔽§a"+time+"§c秒!");
                if(logWriter != null) logWriter.log(Level.WARNING, "Detect of fake player attack from {0}", address);
                break;
        }
    }

    public void broadcastWarning(String message) {
        for(Player player : MetricsLite.getOnlinePlayers()) {
            if(player.isOp() || player.hasPermission("gfw.warning"))
                player.sendMessage(message);
        }
    }

    public void disableSelf() {
        Bukkit.getPluginManager().disablePlugin(this);
    }

    public static boolean isValidIp(String ip) {
        return IP_PATTERN.matcher(ip).find();
    }

    public static enum AttackType {
        OVERCLOCKING_PING_PACKET_ATTACK,
        FAKE_PLAYER_ATTACK;
    }
}
