/*
 * Clears both per-address counters in Main every 200 ticks, so the thresholds limit packets per
 * window of about 10 seconds. start needs Main.instance to be set, because that plugin owns the
 * repeating task.
 */
package net.albenor.firewall.core;

import net.albenor.firewall.Main;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class FrequencyResetTask {

    public BukkitTask recordClearTask;

    public synchronized void start() {
        this.recordClearTask = new BukkitRunnable() {//每10秒重置数据
            @Override
            public synchronized void run() {
                Main.recordPing.clear();
                Main.recordJoin.clear();
            }
        }.runTaskTimerAsynchronously(Main.instance, 200, 200);// 200 ticks (or 10 seconds) between each poll
    }
}
