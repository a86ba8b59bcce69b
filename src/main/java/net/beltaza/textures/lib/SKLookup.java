package net.beltaza.textures.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds another plugin by name.
 */
public final class SKLookup {
    private SKLookup() {
    }

    /**
     * Given a plugin by name.
     *
     * @param name the plugin's name
     * @return the plugin, or {@code null} when it isn't loaded
     */
    public static Plugin find(String name) {
        // This also returns a plugin that is loaded but disabled. Check isEnabled() where that
        // matters.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
