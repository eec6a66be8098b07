/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
