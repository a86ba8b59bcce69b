// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
