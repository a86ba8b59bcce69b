package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for the PlaceholderAPI plugin (stubs/): present when its jar lies in plugins/.
public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
