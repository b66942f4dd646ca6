// Stand-in server logic: a chest-style screen or a player's own inventory.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps one fixed-size array of stacks for both chest-style screens and player inventories.
 * setItem stores a clone, and clears the slot instead for null, air or a non-positive amount.
 */
public final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The stack in the slot itself, so changing its amount changes the slot. */
    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int rest = item.getAmount();
            int max = item.getType().getMaxStackSize();
            // First pass tops up like stacks, the second fills empty slots.
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    ItemStack here = slots[s];
                    boolean fits = pass == 0 ? item.isSimilar(here) && here.getAmount() < max : here == null;
                    if (!fits) continue;
                    int had = here == null ? 0 : here.getAmount();
                    int put = Math.min(rest, max - had);
                    if (here == null) slots[s] = here = item.clone();
                    here.setAmount(had + put);
                    rest -= put;
                }
            }
            if (rest > 0) {
                ItemStack over = item.clone();
                over.setAmount(rest);
                left.put(i, over);
            }
        }
        return left;
    }
}
