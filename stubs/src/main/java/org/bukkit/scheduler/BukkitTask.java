// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
