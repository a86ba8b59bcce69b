package io.papermc.paper.threadedregions.scheduler;

// Stand-in for Paper/Folia's schedulers (stubs/): only the members the plugin calls.
public interface ScheduledTask {
    void cancel();
}
