/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
