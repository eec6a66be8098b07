/*
 * Counts each non-whitelisted address's status-request and login-start packets in the plug-in's
 * shared ping and join maps, which FrequencyResetTask empties every period. Passing a limit calls
 * blockAddress with that kind's ban time and attack type. From then on the address's packets are
 * cancelled and it is added to activeAddresses.
 */
package net.albenor.firewall.core;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;

import net.albenor.firewall.GreatFireWall;
import net.albenor.firewall.GreatFireWall.AttackType;

/**
 * Counts server-list pings and logins per address. An address over its limit is blocked; packets of
 * a blocked address are cancelled and mark it active. Whitelisted addresses are passed over.
 */
public final class GreatFireWallFilter extends PacketAdapter
{
    private final GreatFireWall fireWall;

    public GreatFireWallFilter(GreatFireWall fireWall) {
        super(fireWall, ListenerPriority.HIGHEST, PacketType.Status.Client.START, PacketType.Login.Client.START);
        this.fireWall = fireWall;
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        String address = event.getPlayer().getAddress().getAddress().getHostAddress();
        if(fireWall.whitelist.contains(address)) return;

        if(!fireWall.blockedAddresses.contains(address)) {
            if(event.getPacketType().equals(PacketType.Status.Client.START)) {
                // merge returns the new count. With a limit of 10, the eleventh ping in a window
                // gives 11 > 10 and blocks the address.
                if(count(fireWall.pingRecords, address) > fireWall.pingPacketLimit)
                    fireWall.blockAddress(address, fireWall.pingBanTime, AttackType.OVERCLOCKING_PING_PACKET_ATTACK);
            }else if(count(fireWall.joinRecords, address) > fireWall.joinRequestLimit) {
                fireWall.blockAddress(address, fireWall.joinBanTime, AttackType.FAKE_PLAYER_ATTACK);
            }
        }
        // This check runs after the counting, so the very packet that crossed the limit is
        // cancelled too.
        if(fireWall.blockedAddresses.contains(address)) {
            fireWall.activeAddresses.add(address);
            event.setCancelled(true);
        }
    }

    private static int count(Map<String, Integer> records, String address) {
        // An absent address starts at 1, and otherwise 1 is added. The sum is stored and returned.
        return records.merge(address, 1, Integer::sum);
    }
}
