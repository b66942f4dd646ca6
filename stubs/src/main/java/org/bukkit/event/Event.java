// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
