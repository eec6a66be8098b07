/* Stand-in for the Bukkit server (not the real server): only what the plug-ins and ProtocolLib use. */
package org.bukkit;

public enum ChatColor {

    DARK_RED('4'), GOLD('6'), BLUE('9'), GREEN('a'), RED('c'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
