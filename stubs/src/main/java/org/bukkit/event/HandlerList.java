// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.event;

/** Each event type's list; the stand-in server keeps the handlers itself, by event type. */
public final class HandlerList {
}
