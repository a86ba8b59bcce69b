package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

// Stand-in for Paper/Folia's schedulers (stubs/): only the members the plugin calls.
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
}
