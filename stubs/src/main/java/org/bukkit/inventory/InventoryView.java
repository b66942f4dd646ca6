// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * What a player sees: the top inventory (raw slots 0..size-1), then its own main inventory
 * (size..size+26) and hotbar (size+27..size+35).
 */
public interface InventoryView {
    Inventory getTopInventory();

    Player getPlayer();

    String getTitle();

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
