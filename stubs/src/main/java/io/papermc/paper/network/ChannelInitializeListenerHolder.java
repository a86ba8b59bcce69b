package io.papermc.paper.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.channel.Channel;
import net.kyori.adventure.key.Key;

// Stand-in for Paper's network hook (stubs/): the listeners the game port calls for each new connection.
public final class ChannelInitializeListenerHolder {
    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    private ChannelInitializeListenerHolder() {
    }

    public static boolean hasListener(Key key) { return LISTENERS.containsKey(key); }

    public static void addListener(Key key, ChannelInitializeListener listener) { LISTENERS.put(key, listener); }

    public static ChannelInitializeListener removeListener(Key key) { return LISTENERS.remove(key); }

    /** Called by the game port for each new connection. */
    public static void callListeners(Channel channel) {
        LISTENERS.values().forEach(listener -> listener.afterInitChannel(channel));
    }
}
