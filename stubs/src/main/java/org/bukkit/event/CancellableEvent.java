// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.event;

/** Shared base of the stand-in's cancellable events (not a Bukkit type). */
public abstract class CancellableEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
