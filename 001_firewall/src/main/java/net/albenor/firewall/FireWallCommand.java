/*
 * Handles the /firewall command for server operators, letting them reload settings, view or edit
 * the plugin's in-memory block list, manage the IP whitelist and disable the plugin. Bukkit calls
 * onCommand, which passes the arguments to execute. execute dispatches on the first argument,
 * case-insensitively, and falls back to the help text when there is no argument or an unknown one.
 * Whitelist changes are written to the config file at once through the plugin's saveConfig, while
 * block-list changes are never saved to it.
 */
package net.albenor.firewall;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class FireWallCommand implements CommandExecutor
{
    final static String PREFIX = "§9[§cFireWall§9]§r ";
    private final GreatFireWall plugin;

    public FireWallCommand(GreatFireWall plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        // Non-operators are refused before any argument is looked at, so every subcommand, disable
        // included, is operator-only.
        if(!sender.isOp()) {
            sender.sendMessage(PREFIX + "§4你木有权限这样做!");
            return;
        }

        if(args.length == 0) {
            sendHelp(sender);
            return;
        }

        if(args[0].equalsIgnoreCase("reload")) {  // /firewall reload
            try {
                // loadConfig replaces the limits, ban times, warning flags and whitelist in place.
                // A RuntimeException from it is reported to the sender and its stack trace
                // printed, so it does not reach Bukkit.
                plugin.loadConfig();
                sender.sendMessage(PREFIX + "§a重载完成");
            } catch (RuntimeException ex) {
                sender.sendMessage(PREFIX + "§4加载配置文件的过程中发生严重错误: §6§n§o" + ex.toString() + " §4详情请看后台!");
                ex.printStackTrace();
            }
        }else if(args[0].equalsIgnoreCase("list")) {  // /firewall list
            StringBuilder sb = new StringBuilder(PREFIX).append("§e屏蔽名单: §6");
            if(plugin.blockedAddresses.isEmpty()) {
                sb.append("无");
            }else{
                for(String address : plugin.blockedAddresses) {
                    System.out.println(address);
                    sb.append(address).append("§a").append(", ");
                }
            }
            // 有条目时去掉末尾多余的分隔符
            sender.sendMessage(plugin.blockedAddresses.isEmpty() ? sb.toString() : sb.toString().trim().substring(0, sb.length() - 4));
        }else if(args[0].equalsIgnoreCase("remove")) {  // /firewall remove
            if(args.length != 2) {
                sender.sendMessage(PREFIX + "§c参数不正确!请使用 §e/firewall remove §o<IP>");
                return;
            }
            // Matching is by exact string, so the address must be typed exactly as it appears in
            // the list.
            if(!plugin.blockedAddresses.contains(args[1])) {
                sender.sendMessage(PREFIX + "§c该IP不存在!使用 §e/firewall list §c查看所有屏蔽IP列表");
                return;
            }
            plugin.blockedAddresses.remove(args[1]);
            sender.sendMessage(PREFIX + "§a已移除.");
        }else if(args[0].equalsIgnoreCase("clear")) {  // /firewall clear
            plugin.blockedAddresses.clear();
            sender.sendMessage(PREFIX + "§a已清空.");
        }else if(args[0].equalsIgnoreCase("whitelist")) {  // /firewall whitelist
            if(args.length < 2) {
                sender.sendMessage(PREFIX + "§c参数不正确!请使用 §e/firewall whitelist <add/remove/clear> [IP]");
                return;
            }

            if(args[1].equalsIgnoreCase("add")) {
                if(args.length != 3) {
                    sender.sendMessage(PREFIX + "§c参数不正确!请使用 §e/firewall whitelist add <IP>");
                    return;
                }
                // Only dotted IPv4 addresses with octets from 0 to 255 and no leading zeros pass,
                // so hostnames and IPv6 addresses are refused.
                if(!GreatFireWall.isValidIp(args[2])) {
                    sender.sendMessage(PREFIX + "§c这不是一个合法的IP地址!");
                    return;
                }
                if(plugin.whitelist.contains(args[2])) {
                    sender.sendMessage(PREFIX + "§c白名单内已有这个IP了!");
                    return;
                }

                plugin.whitelist.add(args[2]);
                // Saving at once keeps the file in step with the in-memory list, so a later reload
                // does not undo the addition.
                plugin.saveConfig();
                sender.sendMessage(PREFIX + "§a成功");
            }else if(args[1].equalsIgnoreCase("remove")) {
                if(args.length != 3) {
                    sender.sendMessage(PREFIX + "§c参数不正确!请使用 §e/firewall whitelist remove <IP>");
                    return;
                }

                if(!plugin.whitelist.contains(args[2])) {
                    sender.sendMessage(PREFIX + "§c白名单内没有这个IP!");
                    return;
                }

                plugin.whitelist.remove(args[2]);
                plugin.saveConfig();
                sender.sendMessage(PREFIX + "§a成功");
            }else if(args[1].equalsIgnoreCase("clear")) {
                // Clears without asking for confirmation. The empty list is saved like any other
                // change.
                plugin.whitelist.clear();
                plugin.saveConfig();
                sender.sendMessage(PREFIX + "§a成功");
            }else{
                sender.sendMessage(PREFIX + "§c参数不正确!请使用 §e/firewall whitelist <add/remove/clear> [IP]");
            }
        }else if(args[0].equalsIgnoreCase("disable")) {
            // Turns off the whole plugin through Bukkit's plugin manager and sends no confirmation
            // message.
            plugin.disableSelf();
        }else{
            sendHelp(sender);
        }
    }

    /**
     * The disable subcommand is not listed in this help text.
     */
    public void sendHelp(CommandSender sender) {
        sender.sendMessage("§6--- §9"+plugin.getDescription().getFullName()+"§6 by sampledev ---");
        sender.sendMessage("§d| §e/firewall reload §b--- §a重载配置文件");
        sender.sendMessage("§d| §e/firewall list §b--- §a查看当前被屏蔽的所有IP列表");
        sender.sendMessage("§d| §e/firewall remove <IP> §b--- §a从屏蔽名单里移除某IP");
        sender.sendMessage("§d| §e/firewall clear §b--- §a清空屏蔽名单");
        sender.sendMessage("§d| §e/firewall whitelist §b--- §a白名单管理");
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command name lets Bukkit show that command's usage text.
        if(command.getName().equalsIgnoreCase("firewall")) {
            execute(sender, args);
            return true;
        }
        return false;
    }
}
