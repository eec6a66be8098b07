/*
 * Packet listener registered with ProtocolLib that counts status and login packets per client
 * address and drops traffic from blocked addresses. Incoming packets from an address in
 * Main.banips are cancelled. Otherwise ping-type and login-type packets bump counters in
 * Main.recordPing and Main.recordJoin, and once a count reaches its configured threshold the
 * address is passed to Main.shield. Outgoing packets to blocked addresses are cancelled too, and
 * pong replies are cancelled when pings are disabled in the config.
 */
package net.albenor.firewall.core;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerOptions;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.GamePhase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.albenor.firewall.Main;

import org.bukkit.plugin.Plugin;

public final class GreatFireWallFilter implements PacketListener {

    public static ProtocolManager pm;
    protected ListeningWhitelist receivingWhitelist = ListeningWhitelist.EMPTY_WHITELIST;//检测客户端发送的数据包
    protected ListeningWhitelist sendingWhitelist = ListeningWhitelist.EMPTY_WHITELIST;//检测服务端将要发送给客户端的数据包

    public GreatFireWallFilter() {
        try {
            pm = ProtocolLibrary.getProtocolManager();
            // Both whitelists cover every packet type in both game phases at highest priority;
            // only the sending side is marked asynchronous.
            receivingWhitelist = ListeningWhitelist.newBuilder().
                    priority(ListenerPriority.HIGHEST).
                    types(GreatFireWallFilter.copyIterator(PacketType.values().iterator()).toArray(new PacketType[]{})).
                    gamePhase(GamePhase.BOTH).
                    options(new ListenerOptions[]{}).
                    build();
            sendingWhitelist = ListeningWhitelist.newBuilder().
                    priority(ListenerPriority.HIGHEST).
                    types(GreatFireWallFilter.copyIterator(PacketType.values().iterator()).toArray(new PacketType[]{})).
                    gamePhase(GamePhase.BOTH).
                    options(new ListenerOptions[]{ListenerOptions.ASYNC}).
                    build();
            // Registration comes after both whitelists are built, since ProtocolLib asks the
            // listener for them through the getters; any failure disables the whole plugin.
            pm.addPacketListener(this);//注册
        } catch (Throwable t) {
            t.printStackTrace();
            Main.instance.disable();
        }
    }

    public int getServerVersion() {
        try {
            // Strips the dots from the version string, so 1.8.8 becomes 188; a version that does
            // not parse gives -1.
            return Integer.parseInt(pm.getMinecraftVersion().getVersion().replaceAll("\\.", ""));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public synchronized void onPacketSending(PacketEvent event) {
        try {
            String address = event.getPlayer().getAddress().getAddress().getHostAddress();//客户端IP
            if (Main.banips.contains(address)) {
                event.setCancelled(true);
                return;
            }
            if (Main.instance.enablePing) {//如果为true 不检查Pong
                return;
            }
            // Matching is by the type's string name, so any type whose name contains OutPong is
            // cancelled for clients that are not already blocked.
            if (event.getPacketType().toString().contains("OutPong")) {
                event.setCancelled(true);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void onPacketReceiving(PacketEvent event) {
        try {
            String type = event.getPacketType().toString();//数据包类型
            String address = event.getPlayer().getAddress().getAddress().getHostAddress();//客户端IP

            if (Main.banips.contains(address)) {
                // The read-only flag is cleared first, so that setCancelled can be applied to this
                // event.
                if (event.isReadOnly()) {
                    event.setReadOnly(false);//强制修改事件上下文
                }
                event.setCancelled(true);
                return;
            }

            // This test runs first, so a type whose name contains Handshaking is counted as a ping
            // and never reaches the login branch below.
            if (type.contains("Handshaking") || type.contains("GetInfo")) {
                int i = 0;
                if (Main.recordPing.containsKey(address)) {//这个IP在之前的10秒有请求Ping
                    i = Main.recordPing.get(address);//第i多次请求Ping
                    i++;
                    // The first packet stores 0 and each later one adds 1, so with a threshold of
                    // 5 the sixth packet within one window reaches this branch.
                    if (i >= Main.instance.pingPacketIn10SecPerIP) {//检测到超频,将此IP屏蔽
                        if (Main.instance.banTimeOnOverclockingPing > 0) {
                            Main.instance.shield(address, Main.instance.banTimeOnOverclockingPing, Main.Reason.OVERCLOCKING_PING_PACKET_ATTACK);
                        } else {
                            event.setCancelled(true);
                        }
                        Main.recordPing.remove(address);
                    } else {
                        Main.recordPing.put(address, i);//平率+1 次
                    }
                } else {//这个IP在之前的10秒没有请求Ping
                    Main.recordPing.put(address, 0);//首次请求,频率为0次
                }
            } else if (type.contains("LoginInStart") || type.contains("Handshake")) {
                int i = 0;
                if (Main.recordJoin.containsKey(address)) {//这个IP在之前的10秒有请求Login
                    i = Main.recordJoin.get(address);//第i次请求Login
                    i++;
                    if (i >= Main.instance.joinRequestIn10SecPerIP) {//检测到超频,将此IP屏蔽
                        // Unlike the ping branch, there is no zero-time case here: shield is
                        // always called, and a time of 0 schedules the unban with no delay.
                        Main.instance.shield(address, Main.instance.banTimeOnOverclockingJoin, Main.Reason.FAKE_PLAYER_ATTACK);
                        Main.recordJoin.remove(address);
                    } else {
                        Main.recordJoin.put(address, i);//平率+1 次
                    }
                } else {//这个IP在之前的10秒没有请求LoginInStart
                    Main.recordJoin.put(address, 0);//首次请求,频率为0次
                }
            }
        } catch (RuntimeException ex) {
            // Errors such as a missing player address are printed rather than thrown, and the
            // packet then passes unchanged.
            ex.printStackTrace();
        }

    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receivingWhitelist;
    }

    @Override
    public Plugin getPlugin() {
        return Main.instance;
    }

    /**
     * Drains the iterator into a new list, which turns PacketType.values() into the array the
     * whitelist builder takes.
     */
    public static <T> List<T> copyIterator(Iterator<T> iter) {
        List<T> copy = new ArrayList<>();
        while (iter.hasNext()) {
            copy.add(iter.next());
        }
        return copy;
    }
}
