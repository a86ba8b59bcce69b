// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean canSee(Player player);

    void playSound(Location location, String sound, float volume, float pitch);

    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    /** Paper: the address the player joined with, as the client sent it. */
    InetSocketAddress getVirtualHost();

    Spigot spigot();

    /** Spigot's rich chat. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
