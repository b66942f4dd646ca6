// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    /** Null for an empty slot. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    int getSize();

    InventoryHolder getHolder();

    /** Fills like stacks, then empty slots, in slot order; returns what doesn't fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
