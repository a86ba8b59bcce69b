package net.beltaza.textures.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the right thread - Folia's region schedulers where they exist, Bukkit's scheduler elsewhere.
 */
public final class Scheduler {
    /** Checked once: only Folia has this class. */
    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether this server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task off the main thread. */
    public static void async(Plugin plugin, Runnable run) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> run.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, run);
        }
    }

    /** Runs the task on the global thread - the main thread outside Folia. */
    public static void global(Plugin plugin, Runnable run) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, run);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }

    /** Runs the task on the thread that owns the entity; on Folia it is dropped when the entity is gone. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable run) {
        if (FOLIA) {
            entity.getScheduler().run(plugin, task -> run.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }
}
