// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
