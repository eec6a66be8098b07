package net.albenor.firewall.core;

import com.comphenix.protocol.ProtocolLibrary;

public final class UpdaterInjection {

    /**
     * Loads ProtocolLib's updater class by name, then switches ProtocolLib's update check off. A
     * ProtocolLib without that class throws ClassNotFoundException and is left as it was.
     */
    public static void inject(String className) throws ClassNotFoundException {
        Class.forName(className);
        ProtocolLibrary.disableUpdates();
    }
}
