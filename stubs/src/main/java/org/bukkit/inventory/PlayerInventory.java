// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.inventory;

/** 36 slots: hotbar 0-8, main 9-35. */
public interface PlayerInventory extends Inventory {
}
