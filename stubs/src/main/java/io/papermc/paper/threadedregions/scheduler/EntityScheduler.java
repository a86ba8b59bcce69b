package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

// Stand-in for Paper/Folia's schedulers (stubs/): only the members the plugin calls.
public interface EntityScheduler {
    /** null when the entity is gone; retired runs instead when it goes before the task. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
