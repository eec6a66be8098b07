/*
 * Stand-in for ProtocolLib's packet injection into the Bukkit server (not the real server): it keeps
 * the listeners that plug-ins add and hands each packet the stand-in server plays to the listeners
 * whose whitelist lists its type. Members nobody calls throw UnsupportedOperationException.
 */
package com.comphenix.protocol;

import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInProtocolManager implements ProtocolManager {

    public static final StandInProtocolManager INSTANCE = new StandInProtocolManager();

    static {
        ProtocolLibrary.init(null, null, INSTANCE, null, ProtocolLibrary.getErrorReporter());
    }

    private final List<PacketListener> listeners = new ArrayList<>();

    /** Hands the packet to the listeners of its type; false when one of them cancelled it. */
    public boolean deliver(final Player player, final PacketType type) {
        PacketEvent event = new PacketEvent(this) {
            @Override
            public PacketType getPacketType() {
                return type;
            }

            @Override
            public Player getPlayer() {
                return player;
            }
        };
        for (PacketListener listener : new ArrayList<>(listeners)) {
            ListeningWhitelist whitelist = type.isClient() ? listener.getReceivingWhitelist() : listener.getSendingWhitelist();
            if (!whitelist.getTypes().contains(type)) continue;
            if (type.isClient()) listener.onPacketReceiving(event); else listener.onPacketSending(event);
        }
        return !event.isCancelled();
    }

    /** Prints as ProtocolLib does on a Spigot 1.20.1 server: NAME[class=SimpleClassName, id=N]. */
    public static PacketType type(PacketType type, String name, String className) {
        return new PacketType(type.getProtocol(), type.getSender(), type.getCurrentId()) {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return name + "[class=" + className + ", id=" + getCurrentId() + "]";
            }
        };
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    @Override
    public MinecraftVersion getMinecraftVersion() {
        return new MinecraftVersion(Bukkit.getServer());
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not in the stand-in server");
    }

    // Not called by the plug-ins.
    @Override public int getProtocolVersion(Player p) { throw unused(); }
    @Override public void sendServerPacket(Player p, PacketContainer c) { throw unused(); }
    @Override public void sendServerPacket(Player p, PacketContainer c, boolean f) { throw unused(); }
    @Override public void sendServerPacket(Player p, PacketContainer c, NetworkMarker m, boolean f) { throw unused(); }
    @Override public void sendWirePacket(Player p, int id, byte[] b) { throw unused(); }
    @Override public void sendWirePacket(Player p, WirePacket w) { throw unused(); }
    @Override public void receiveClientPacket(Player p, PacketContainer c) { throw unused(); }
    @Override public void receiveClientPacket(Player p, PacketContainer c, boolean f) { throw unused(); }
    @Override public void receiveClientPacket(Player p, PacketContainer c, NetworkMarker m, boolean f) { throw unused(); }
    @Override public void broadcastServerPacket(PacketContainer c) { throw unused(); }
    @Override public void broadcastServerPacket(PacketContainer c, Entity e, boolean f) { throw unused(); }
    @Override public void broadcastServerPacket(PacketContainer c, Location l, int r) { throw unused(); }
    @Override public void broadcastServerPacket(PacketContainer c, Collection<? extends Player> p) { throw unused(); }
    /**
     * Throws here; ProtocolLib's manager returns the registered listeners.
     */
    @Override public ImmutableSet<PacketListener> getPacketListeners() { throw unused(); }
    /**
     * Throws here; ProtocolLib's manager unregisters the given listener.
     */
    @Override public void removePacketListener(PacketListener l) { throw unused(); }
    @Override public PacketContainer createPacket(PacketType t) { throw unused(); }
    @Override public PacketContainer createPacket(PacketType t, boolean f) { throw unused(); }
    @Override public PacketConstructor createPacketConstructor(PacketType t, Object... v) { throw unused(); }
    @Override public void updateEntity(Entity e, List<Player> p) { throw unused(); }
    @Override public Entity getEntityFromID(World w, int id) { throw unused(); }
    @Override public List<Player> getEntityTrackers(Entity e) { throw unused(); }
    @Override public Set<PacketType> getSendingFilterTypes() { throw unused(); }
    @Override public Set<PacketType> getReceivingFilterTypes() { throw unused(); }
    /**
     * Throws here; ProtocolLib's manager reports whether it has been shut down.
     */
    @Override public boolean isClosed() { throw unused(); }
    @Override public AsynchronousManager getAsynchronousManager() { throw unused(); }
    @Override public void verifyWhitelist(PacketListener l, ListeningWhitelist w) { throw unused(); }
}
