/*
 * Starts the plug-in for a given server version and drives it through typed lines: joins, pings,
 * op and firewall subcommands. It then checks the printed output, config.yml, logs.txt and the
 * metrics config. The tests cover ping and join floods, lifting blocks, the ten-second count
 * window, whitelist checks and saving, reload, disable, help, and refusal of non-operators.
 */
package net.albenor.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GreatFireWallTest extends PluginTest {

    private static final String PONG = "SERVER_INFO PING PONG\n";
    /**
     * What a ping prints when its START packet is cancelled: SET_PROTOCOL got through, and no
     * server info or pong follows.
     */
    private static final String CANCELLED = "ping 203.0.113.7: SET_PROTOCOL START cancelled\n";

    @Test
    public void startWritesConfigAndLogAndRegistersCommand() throws Exception {
        start("1.20.1");
        assertTrue(plugin.isEnabled());
        assertTrue(read("plugins/GreatFireWall/config.yml").contains("pingPacketIn10SecPerIP: 10"));
        assertTrue(file("plugins/GreatFireWall/logs.txt").exists());
        assertTrue(read("plugins/PluginMetrics/config.yml").contains("guid: "));
        assertTrue(type("firewall list").contains("屏蔽名单: §6无"));
    }

    @Test
    public void olderServerDisablesThePlugin() throws Exception {
        // Any server below 1.7.2 makes the plug-in log two SEVERE lines and disable itself.
        String printed = start("1.6.4");
        assertTrue(printed.contains("[SEVERE] [GreatFireWall] 此插件只能在1.7.2或以上的服务器使用!\n[SEVERE] [GreatFireWall] 插件将停止运行!"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void pingFloodOverTheLimitIsBlockedAndReported() throws Exception {
        start("1.20.1");
        // Alice is made an operator and Bob is not, so only Alice should get the in-game warning.
        type("join 198.51.100.4 Alice", "op Alice", "join 198.51.100.5 Bob");
        // Ten pings sit at the default limit of 10 and all get a pong. The eleventh is over it.
        assertTrue(type(times(10, "ping 203.0.113.7")).endsWith(PONG));
        String printed = type("ping 203.0.113.7");
        assertTrue(printed.startsWith("[WARNING] [GreatFireWall] Detect of ping packet attack from 203.0.113.7\n"));
        assertTrue(printed.contains("to Alice: §9[§cFireWall§9]§r §c检测到来自§6 203.0.113.7 §c的高频Ping请求,已将其屏蔽§a60§c秒!"));
        assertFalse(printed.contains("to Bob"));
        assertTrue(printed.endsWith(CANCELLED));
        // Once blocked, a further ping is only cancelled, with no new warning or message.
        assertEquals(CANCELLED, type("ping 203.0.113.7"));
        assertTrue(read("plugins/GreatFireWall/logs.txt").contains("/WARNING]: Detect of ping packet attack from 203.0.113.7"));
        assertTrue(type("firewall list").contains("屏蔽名单: §6203.0.113.7\n"));
    }

    @Test
    public void joinFloodOverTheLimitIsBlocked() throws Exception {
        start("1.20.1");
        // Five joins pass at the join limit. The sixth exceeds it and is cancelled.
        assertTrue(type(times(5, "join 203.0.113.8 Bot")).endsWith("Bot joined the game\n"));
        String printed = type("join 203.0.113.8 Bot");
        assertTrue(printed.contains("Detect of fake player attack from 203.0.113.8"));
        assertTrue(printed.endsWith("join 203.0.113.8 Bot: SET_PROTOCOL START cancelled\n"));
        assertTrue(read("plugins/GreatFireWall/logs.txt").contains("/WARNING]: Detect of fake player attack from 203.0.113.8"));
    }

    @Test
    public void blockIsLiftedOnlyWhenTheAddressKeptQuiet() throws Exception {
        // A ban of 15 seconds is 300 ticks at 20 ticks a second.
        start("1.20.1", "banTimeOnOverclockingPing: 15");
        type(times(11, "ping 203.0.113.7"));
        type(times(11, "ping 203.0.113.9"));
        tick(250);
        type("ping 203.0.113.9");
        tick(50); // the first check, 15 seconds after the block
        assertTrue(type("firewall list").contains("屏蔽名单: §6203.0.113.9\n"));
        assertTrue(type("ping 203.0.113.7").endsWith(PONG));
        tick(300);
        assertTrue(type("firewall list").contains("屏蔽名单: §6无"));
    }

    @Test
    public void countsRestartEveryTenSeconds() throws Exception {
        start("1.20.1");
        type(times(10, "ping 203.0.113.7"));
        // 200 ticks is the ten-second window. After it the counts are cleared, so ten more pings
        // all pass.
        tick(200);
        assertTrue(type(times(10, "ping 203.0.113.7")).endsWith(PONG));
    }

    @Test
    public void whitelistedAddressIsNeverBlocked() throws Exception {
        // Twenty pings are double the limit, yet the listed address is never counted or blocked.
        start("1.20.1", "whitelist: [203.0.113.7]");
        assertTrue(type(times(20, "ping 203.0.113.7")).endsWith(PONG));
        assertTrue(type("firewall list").contains("屏蔽名单: §6无"));
    }

    @Test
    public void reloadDropsWhitelistEntriesThatAreNoIp() throws Exception {
        start("1.20.1");
        write("plugins/GreatFireWall/config.yml", "pingPacketIn10SecPerIP: 2", "whitelist: [192.0.2.1, not-an-ip]");
        String printed = type("firewall reload");
        assertTrue(printed.contains("[WARNING] [GreatFireWall] 白名单设置内 not-an-ip 不是一个IP,将移除!"));
        assertTrue(printed.contains("§a重载完成"));
        // The reload saves exactly the file's own keys plus the whitelist with the bad entry
        // removed. Defaults are not written in.
        assertEquals("pingPacketIn10SecPerIP: 2\nwhitelist:\n- 192.0.2.1\n", read("plugins/GreatFireWall/config.yml"));
        // With the limit reloaded as 2, the third ping in the window is over it and cancelled.
        assertTrue(type(times(3, "ping 203.0.113.7")).endsWith(CANCELLED));
    }

    @Test
    public void listRemoveAndClear() throws Exception {
        start("1.20.1");
        type(times(11, "ping 203.0.113.7"));
        type(times(11, "ping 203.0.113.9"));
        // Both blocked addresses are listed, in either order, joined by a green comma.
        assertTrue(type("firewall list").matches("(?s).*屏蔽名单: §6203\\.0\\.113\\.[79]§a, 203\\.0\\.113\\.[79]\n"));
        assertRemoveAndClear();
    }

    @Test
    public void whitelistCommandsAreCheckedAndSavedAtOnce() throws Exception {
        start("1.20.1");
        assertTrue(type("firewall whitelist add not-an-ip").contains("§c这不是一个合法的IP地址!"));
        assertTrue(type("firewall whitelist add 192.0.2.1").contains("§a成功"));
        assertTrue(read("plugins/GreatFireWall/config.yml").contains("whitelist:\n- 192.0.2.1\n"));
        assertTrue(type("firewall whitelist add 192.0.2.1").contains("§c白名单内已有这个IP了!"));
        assertTrue(type("firewall whitelist remove 192.0.2.2").contains("§c白名单内没有这个IP!"));
        // Two commands in one call; only the last result, the removal's success, ends the output.
        assertTrue(type("firewall whitelist add 192.0.2.2", "firewall whitelist remove 192.0.2.1").endsWith("§a成功\n"));
        assertTrue(read("plugins/GreatFireWall/config.yml").contains("whitelist:\n- 192.0.2.2\n"));
        type("firewall whitelist clear");
        // An emptied whitelist is saved as an empty flow list.
        assertTrue(read("plugins/GreatFireWall/config.yml").contains("whitelist: []"));
        assertTrue(type("firewall whitelist").contains("§c参数不正确!请使用 §e/firewall whitelist <add/remove/clear> [IP]"));
    }

    @Test
    public void disableSavesTheWhitelistAndStopsFiltering() throws Exception {
        start("1.20.1");
        type("firewall whitelist add 192.0.2.1");
        write("plugins/GreatFireWall/config.yml", "warningOPs: false");
        type("firewall disable");
        assertFalse(plugin.isEnabled());
        // Disabling keeps the file's current content, here just warningOPs, and writes the
        // whitelist held in memory after it.
        assertEquals("warningOPs: false\nwhitelist:\n- 192.0.2.1\n", read("plugins/GreatFireWall/config.yml"));
        // After disabling, no limit applies, so twenty pings all get a pong.
        assertTrue(type(times(20, "ping 203.0.113.7")).endsWith(PONG));
    }

    @Test
    public void helpForNoOrUnknownSubcommandAndNonOperatorRefused() throws Exception {
        start("1.20.1");
        // With no subcommand the help starts with the plug-in name, version and author line.
        assertTrue(type("firewall").startsWith("§6--- §9GreatFireWall v1.0§6 by sampledev ---\n"));
        assertTrue(type("firewall nothing").contains("§d| §e/firewall whitelist §b--- §a白名单管理"));
        assertRefusedToNonOperator("§9[§cFireWall§9]§r §4你木有权限这样做!");
    }
}
