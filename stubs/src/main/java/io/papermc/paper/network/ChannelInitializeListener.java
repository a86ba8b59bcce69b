package io.papermc.paper.network;

import io.netty.channel.Channel;

// Stand-in for Paper's network hook (stubs/): called for every new connection of the game port.
@FunctionalInterface
public interface ChannelInitializeListener {
    void afterInitChannel(Channel channel);
}
