// Stand-in server logic: an online player, its inventory, open screen and cursor, and what the
// server does with its clicks, drags, closes and quits.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Location location;
    /**
     * Only the 36 main and hotbar slots: a Bukkit player inventory also holds armour and off-hand
     * slots, 41 in all.
     */
    private final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    private final StandInInventory crafting = new StandInInventory(this, 5, "Crafting");
    private View view;
    private ItemStack cursor;
    private boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        // Always the offline-mode UUID derived from the name; an online-mode server uses the
        // account's UUID instead.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
    }

    /** Grants (true) or denies (false) one permission, whatever its default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.strip(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new View((StandInInventory) inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new View(crafting);
    }

    /** Fires InventoryCloseEvent for the open screen, then puts the cursor stack back. */
    @Override
    public void closeInventory() {
        if (view == null) return;
        server.callEvent(new InventoryCloseEvent(view));
        view = null;
        if (cursor != null) give(cursor);
        cursor = null;
    }

    /** Adds to the inventory; what doesn't fit drops at the player's feet. */
    public void give(ItemStack item) {
        for (ItemStack drop : inventory.addItem(item).values()) getWorld().dropItemNaturally(location, drop);
    }

    /** Closes the screen, fires PlayerQuitEvent, then goes offline. */
    public void quit() {
        closeInventory();
        server.callEvent(new PlayerQuitEvent(this));
        online = false;
        server.left(this);
    }

    /**
     * Every click type other than LEFT, DOUBLE_CLICK and the shift clicks is handled like a right
     * click, so middle, number-key and drop clicks pick up or place here instead of giving the
     * actions Bukkit reports for them.
     */
    public void click(int raw, ClickType click) {
        View v = (View) getOpenInventory();
        ItemStack slot = v.getItem(raw);
        InventoryAction action;
        if (click == ClickType.DOUBLE_CLICK) {
            action = cursor == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
        } else if (slot == null) {
            action = cursor == null || click.isShiftClick() ? InventoryAction.NOTHING
                    : click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        } else if (click.isShiftClick()) {
            action = InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (cursor == null) {
            action = click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        } else if (!slot.isSimilar(cursor)) {
            action = InventoryAction.SWAP_WITH_CURSOR;
        } else {
            action = click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        }
        InventoryClickEvent event = new InventoryClickEvent(v, raw, click, action);
        server.callEvent(event);
        if (event.isCancelled()) return;
        switch (action) {
            case PICKUP_ALL -> {
                cursor = slot.clone();
                v.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                cursor = slot.clone();
                cursor.setAmount((slot.getAmount() + 1) / 2);
                slot.setAmount(slot.getAmount() - cursor.getAmount());
                if (slot.getAmount() == 0) v.setItem(raw, null);
            }
            case PLACE_ALL, PLACE_ONE -> place(v, raw, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
            case SWAP_WITH_CURSOR -> {
                v.setItem(raw, cursor);
                cursor = slot.clone();
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = raw < v.top.getSize() ? inventory : v.top;
                v.setItem(raw, other.addItem(slot.clone()).get(0));
            }
            case COLLECT_TO_CURSOR -> {
                for (int r = 0; r < v.top.getSize() + 36; r++) {
                    ItemStack like = v.getItem(r);
                    int room = cursor.getType().getMaxStackSize() - cursor.getAmount();
                    if (room <= 0 || !cursor.isSimilar(like)) continue;
                    int take = Math.min(room, like.getAmount());
                    cursor.setAmount(cursor.getAmount() + take);
                    like.setAmount(like.getAmount() - take);
                    if (like.getAmount() == 0) v.setItem(r, null);
                }
            }
            default -> {
            }
        }
    }

    /** Spreads the cursor stack evenly over the raw slots that can take it. */
    public void drag(Set<Integer> raws) {
        if (cursor == null) return;
        View v = (View) getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(v, raws);
        server.callEvent(event);
        if (event.isCancelled()) return;
        // Always an even spread with at least one item per slot, whatever the drag type, and the
        // remainder stays on the cursor; a single-item drag on a real server puts one item in each
        // slot instead.
        int each = Math.max(1, cursor.getAmount() / raws.size());
        for (int raw : raws) {
            ItemStack slot = v.getItem(raw);
            if (cursor != null && (slot == null || slot.isSimilar(cursor))) place(v, raw, each);
        }
    }

    /** Moves up to n items of the cursor into the slot, within the stack size. */
    private void place(View v, int raw, int n) {
        ItemStack slot = v.getItem(raw);
        int had = slot == null ? 0 : slot.getAmount();
        int put = Math.min(Math.min(n, cursor.getAmount()), cursor.getType().getMaxStackSize() - had);
        if (put <= 0) return;
        ItemStack placed = cursor.clone();
        placed.setAmount(had + put);
        v.setItem(raw, placed);
        cursor.setAmount(cursor.getAmount() - put);
        if (cursor.getAmount() == 0) cursor = null;
    }

    /** Raw slots: the top's, then main 9-35 of the player's inventory, then the hotbar 0-8. */
    final class View implements InventoryView {
        final StandInInventory top;

        View(StandInInventory top) {
            this.top = top;
        }

        /** The player-inventory slot of a raw slot below the top. */
        int own(int raw) {
            int r = raw - top.getSize();
            if (r < 0 || r >= 36) throw new IllegalArgumentException("no raw slot " + raw);
            return r < 27 ? r + 9 : r - 27;
        }

        @Override
        public StandInInventory getTopInventory() {
            return top;
        }

        @Override
        public Player getPlayer() {
            return StandInPlayer.this;
        }

        @Override
        public String getTitle() {
            return top.getTitle();
        }

        @Override
        public ItemStack getItem(int raw) {
            return raw >= 0 && raw < top.getSize() ? top.getItem(raw) : inventory.getItem(own(raw));
        }

        @Override
        public void setItem(int raw, ItemStack item) {
            if (raw >= 0 && raw < top.getSize()) top.setItem(raw, item);
            else inventory.setItem(own(raw), item);
        }
    }
}
