/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Its own task once scheduled; a period of -1 runs it once. Async tasks run on the tick loop too. */
public abstract class BukkitRunnable implements Runnable, BukkitTask {

    Plugin owner;
    long nextTick;
    long period;
    boolean cancelled;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getScheduler().schedule(this, plugin, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return runTaskTimer(plugin, delay, period);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        return Bukkit.getScheduler().schedule(this, plugin, delay, -1L);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
