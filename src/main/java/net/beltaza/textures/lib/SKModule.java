package net.beltaza.textures.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for the plugins built on this library.
 */
public abstract class SKModule extends JavaPlugin {
    /**
     * Disables this plugin.
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether {@code command} is registered by this very plugin instance, not just under the same name.
     *
     * @param command the command
     * @return whether the command belongs to this plugin
     */
    protected final boolean owns(PluginCommand command) {
        // Compares the owning plugin instance, so a command of the same name from another plugin
        // does not count. A null command gives false.
        return command != null && this.equals(command.getPlugin());
    }
}
