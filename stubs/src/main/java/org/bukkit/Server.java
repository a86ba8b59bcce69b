// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit's Server, this stub extends no interface and declares only these few methods.
 */
public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    int getPort();

    String getIp();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);
}
