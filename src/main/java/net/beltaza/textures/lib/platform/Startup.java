package net.beltaza.textures.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The one line a plugin logs once it is up.
 */
public final class Startup {
    private Startup() {
    }

    /** Logs "&lt;name&gt; &lt;version&gt; enabled.". */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
