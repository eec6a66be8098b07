/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
