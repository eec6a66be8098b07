/*
 * Handles the /firewall command for operators. reload re-reads the config through Main; list,
 * remove and clear act on the shared Main.banips list; disable and enable toggle the plugin.
 * Non-operators are refused before any subcommand is read, and an empty or unknown subcommand
 * shows the help text.
 */
package net.albenor.firewall;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public final class FireWallCommand {

    /**
     * Chat prefix put before every reply except the permission refusal and the help lines.
     */
    public static String prefix = ChatColor.BLUE + "[" + ChatColor.RED + "FireWall" + ChatColor.BLUE + "]" + ChatColor.RESET + " ";

    public static void execute(CommandSender sender, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage("§4你木有权限这样做!");
            return;
        }

        if (args.length == 0) {
            showHelp(sender);
            return;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            try {
                // loadConfig is declared to throw RuntimeException; catching it here reports the
                // failure to the sender and prints the trace to the console instead of letting it
                // escape the command.
                Main.instance.loadConfig();
                sender.sendMessage(prefix + "§a重载完成");
            } catch (RuntimeException ex) {
                sender.sendMessage(prefix + "§4加载配置文件的过程中发生严重错误: §6§n§o" + ex.toString() + " §4详情请看后台!");
                ex.printStackTrace();
            }
            return;
        }

        if (args[0].equalsIgnoreCase("list")) {
            StringBuilder sb = new StringBuilder(prefix).append("§e屏蔽名单: §6");
            if (Main.banips.isEmpty()) {
                sb.append("无");
            } else {
                for (String address : Main.banips) {
                    System.out.println(address);
                    // Each entry is followed by the four-character separator §a, (colour code,
                    // comma, space), which is why four characters are cut after the loop.
                    sb.append(address).append("§a, ");
                }
                // strip the trailing separator
                sb.setLength(sb.length() - 4);
            }
            sender.sendMessage(sb.toString());
            return;
        }

        if (args[0].equalsIgnoreCase("remove")) {
            if (args.length != 2) {
                sender.sendMessage(prefix + "§c参数不正确!请使用 §e/firewall remove §o<IP>");
                return;
            }
            // Matching is exact string equality, so the address must be typed exactly as the
            // filter stored it.
            if (!Main.banips.contains(args[1])) {
                sender.sendMessage(prefix + "§c该IP不存在!使用 §e/firewall list §c查看所有屏蔽IP列表");
                return;
            }
            // Only the first matching entry is removed; the unban task scheduled by shield still
            // runs later and tries to remove the address again.
            Main.banips.remove(args[1]);
            sender.sendMessage(prefix + "§a已移除.");
            return;
        }

        if (args[0].equalsIgnoreCase("clear")) {
            Main.banips.clear();
            sender.sendMessage(prefix + "§a已清空.");
            return;
        }

        if (args[0].equalsIgnoreCase("disable")) {
            Main.instance.disable();
            return;
        }

        if (args[0].equalsIgnoreCase("enable")) {
            // Re-enabling runs onEnable again, which reloads the config and registers a new
            // filter.
            Bukkit.getPluginManager().enablePlugin(Main.instance);
            return;
        }

        showHelp(sender);
    }

    public static void showHelp(CommandSender sender) {
        sender.sendMessage("§6--- §9" + Main.instance.getDescription().getFullName() + "§6 by exampledev ---");
        sender.sendMessage("§d| §e/firewall reload §b--- §a重载配置文件");
        sender.sendMessage("§d| §e/firewall list §b--- §a查看当前被屏蔽的所有IP列表");
        sender.sendMessage("§d| §e/firewall remove <IP> §b--- §a从屏蔽名单里移除某IP");
        sender.sendMessage("§d| §e/firewall clear §b--- §a清空屏蔽名单");
    }
}
