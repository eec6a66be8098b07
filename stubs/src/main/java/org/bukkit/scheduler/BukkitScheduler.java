/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** 20 ticks a second, driven by the server's tick(). */
public class BukkitScheduler {

    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    BukkitTask schedule(BukkitRunnable task, Plugin plugin, long delay, long period) {
        task.owner = plugin;
        task.nextTick = currentTick + Math.max(0L, delay);
        task.period = period;
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitRunnable task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
    }

    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.nextTick += task.period;
                if (task.period < 0) task.cancel();
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
