package net.albenor.firewall.core;

import net.albenor.firewall.GreatFireWall;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled when made: every period ticks it clears the counts and the active addresses, so
 * counts hold requests per window.
 */
public final class FrequencyResetTask extends BukkitRunnable
{
    private final GreatFireWall plugin;

    public FrequencyResetTask(GreatFireWall plugin, long period) {
        this.plugin = plugin;
        runTaskTimer(plugin, period, period);
    }

    @Override
    public void run() {
        plugin.pingRecords.clear();
        plugin.joinRecords.clear();
        plugin.activeAddresses.clear();
    }
}
