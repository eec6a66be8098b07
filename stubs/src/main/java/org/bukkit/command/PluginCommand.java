/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.command;

/** A command from plugin.yml; until setExecutor its executor is the plug-in itself. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name, CommandExecutor owner) {
        super(name);
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
