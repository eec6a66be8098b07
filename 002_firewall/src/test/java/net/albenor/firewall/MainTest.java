/*
 * Starts the plug-in and drives it through typed joins, pings and firewall commands. It checks
 * start-up when ProtocolLib's updater class cannot be found, and that ping and login floods are
 * shielded for exactly their ban time. It also covers IPv6 addresses, a zero ban, cancelled
 * outgoing packets to a shielded address, dropped pongs, reload, list, disable and enable, and the
 * help and refusal messages.
 */
package net.albenor.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.StandInProtocolManager;

import org.bukkit.entity.Player;
import org.junit.Test;

public class MainTest extends PluginTest {

    private static final String PONG = "SERVER_INFO PING PONG\n";
    /**
     * Once shielded, a ping is cancelled at SET_PROTOCOL, before START, whereas the ping that
     * first crosses the limit is cancelled at START.
     */
    private static final String SHIELDED = "ping 203.0.113.7: SET_PROTOCOL cancelled\n";

    @Test
    public void startWritesConfigAndLogAndGoesOnWithoutProtocolLibUpdater() throws Exception {
        // The warning is the first line printed; the plug-in still enables without disabling
        // ProtocolLib's updates.
        assertTrue(start("1.20.1").startsWith("[WARNING] [GreatFireWall] Can not inject ProtocolLib's Updater to close auto update\n"));
        assertTrue(plugin.isEnabled());
        assertTrue(read("plugins/GreatFireWall/config.yml").contains("enablePing: true"));
        assertTrue(file("plugins/GreatFireWall/logs.txt").exists());
    }

    @Test
    public void connectionFloodIsShieldedForItsBanTime() throws Exception {
        start("1.20.1");
        type("join 198.51.100.4 Alice", "op Alice");
        assertTrue(type(times(10, "ping 203.0.113.7")).endsWith(PONG));
        String printed = type("ping 203.0.113.7");
        assertTrue(printed.startsWith("[WARNING] [GreatFireWall] Detected of ping packet attack from 203.0.113.7\n"
                + "to Alice: §9[§4GFW§9] §c检测到来自§6203.0.113.7§c的高频Ping请求,已将其屏蔽§a60§c秒!\n"
                + "ping 203.0.113.7: SET_PROTOCOL START cancelled\n"));
        // Log lines here end in CRLF.
        assertTrue(read("plugins/GreatFireWall/logs.txt").contains(" WARNING]: Detected of ping packet attack from 203.0.113.7\r\n"));
        assertTrue(type("firewall list").contains("屏蔽名单: §6203.0.113.7\n"));
        // A 60-second ban is 1200 ticks. At 1199 the address is still shielded, and one tick later
        // its ping gets a pong.
        tick(1199);
        assertEquals(SHIELDED, type("ping 203.0.113.7"));
        tick(1);
        assertTrue(type("ping 203.0.113.7").endsWith(PONG));
        type(times(11, "ping 2001:db8::1"));
        // The IPv6 address is listed in full uncompressed form, and a neighbouring address is not
        // affected.
        assertTrue(type("firewall list").contains("屏蔽名单: §62001:db8:0:0:0:0:0:1\n"));
        assertTrue(type("ping 2001:db8::2").endsWith(PONG));
    }

    @Test
    public void banTimeZeroOnlyCancelsThePacket() throws Exception {
        start("1.20.1", "banTimeOnOverclockingPing: 0");
        type(times(10, "ping 203.0.113.7"));
        // With a zero ban only the eleventh ping is cancelled. The twelfth gets a pong and the
        // list stays empty.
        assertEquals(SHIELDED, type("ping 203.0.113.7"));
        assertTrue(type("ping 203.0.113.7").endsWith(PONG));
        assertTrue(type("firewall list").contains("屏蔽名单: §6无"));
    }

    @Test
    public void loginFloodIsShielded() throws Exception {
        // The plug-in must still start and detect floods without its log file.
        file("plugins/GreatFireWall/logs.txt").mkdirs(); // the log file cannot be opened
        start("1.20.1", "banTimeOnOverclockingJoin: 5");
        // Five joins pass. The sixth is over the limit and is shielded for 5 seconds, that is 100
        // ticks.
        assertTrue(type(times(6, "join 203.0.113.7 Bot")).contains("Detected of fake player attack from 203.0.113.7"));
        assertEquals("join 203.0.113.7 Bot: SET_PROTOCOL cancelled\n", type("join 203.0.113.7 Bot"));
        tick(100);
        assertTrue(type("join 203.0.113.7 Bot").endsWith("Bot joined the game\n"));
    }

    @Test
    public void packetsToAShieldedAddressAreCancelled() throws Exception {
        start("1.20.1");
        type("join 203.0.113.7 Alice");
        Player alice = server.getOnlinePlayers().iterator().next();
        // Before any flood, an outgoing keep-alive to Alice is delivered.
        assertTrue(StandInProtocolManager.INSTANCE.deliver(alice, PacketType.Play.Server.KEEP_ALIVE));
        type(times(11, "ping 203.0.113.7"));
        // After pings from her address pass the limit, packets sent to that address are cancelled
        // as well.
        assertFalse(StandInProtocolManager.INSTANCE.deliver(alice, PacketType.Play.Server.KEEP_ALIVE));
    }

    @Test
    public void pongIsDroppedWhenPingIsDisabled() throws Exception {
        start("1.20.1", "enablePing: false");
        // Every packet of the exchange is printed, and only the last, the pong, is cancelled.
        assertEquals("ping 203.0.113.7: SET_PROTOCOL START SERVER_INFO PING PONG cancelled\n", type("ping 203.0.113.7"));
    }

    @Test
    public void reloadListRemoveAndClear() throws Exception {
        start("1.20.1");
        write("plugins/GreatFireWall/config.yml", "pingPacketIn10SecPerIP: 1");
        assertTrue(type("firewall reload").contains("§a重载完成"));
        // With a limit of 1, the second ping from each address blocks it.
        type(times(2, "ping 203.0.113.7"));
        type(times(2, "ping 203.0.113.9"));
        assertTrue(type("firewall list").matches("(?s).*屏蔽名单: §6203\\.0\\.113\\.7§a, 203\\.0\\.113\\.9\n"));
        assertRemoveAndClear();
    }

    @Test
    public void disableThenEnableBringsThePluginBack() throws Exception {
        start("1.20.1", "pingPacketIn10SecPerIP: 1");
        type("firewall disable");
        assertFalse(plugin.isEnabled());
        assertTrue(type(times(3, "ping 203.0.113.7")).endsWith(PONG));
        type("firewall enable");
        assertTrue(plugin.isEnabled());
        // After enabling, the limit of 1 applies again: the first ping passes, the second exceeds
        // it, and the third is shielded.
        assertTrue(type(times(3, "ping 203.0.113.7")).endsWith(SHIELDED));
    }

    @Test
    public void helpAndNonOperatorRefused() throws Exception {
        start("1.20.1");
        assertTrue(type("firewall").startsWith("§6--- §9GreatFireWall v1.0§6 by exampledev ---\n"));
        assertTrue(type("firewall nothing").contains("§d| §e/firewall clear §b--- §a清空屏蔽名单"));
        // Unlike the help lines, this refusal carries no prefix.
        assertRefusedToNonOperator("§4你木有权限这样做!");
    }
}
