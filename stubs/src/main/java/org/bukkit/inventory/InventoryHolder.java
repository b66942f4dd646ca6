// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
