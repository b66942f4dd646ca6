/*
 * Runs a chest-style upgrade screen: the player places one item stack, picks a target material
 * from a paged, searchable catalog, sets a count and starts a random roll whose chance comes from
 * the plugin's values. Session holds the 27-slot main view and the current choices, and Catalog is
 * a 54-slot view that points back to its session. Both act as inventory holders, so click, drag
 * and close events are routed by the holder type of the top inventory. Screen swaps started from
 * clicks or chat are scheduled for the next tick, with keepInput raised around them so onClose
 * does not hand the input back. A started upgrade burns the input, animates with a repeating task
 * and resolves through a one-shot finisher that quit and shutdown can also trigger.
 */
package net.ralmetix.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Single-inventory upgrade flow.
 * <p>
 * Main view (27 slots): one input slot, target picker, count controller,
 * start button and an info compass. After the upgrade attempt the inventory
 * briefly "spins" colour panes before showing the result.
 */
public final class UpgraderGui implements Listener {

    /**
     * Slot indexes of the 27-slot main view, which has three rows of nine. INPUT is the only slot
     * that accepts items, and the middle row (9 to 17) holds INPUT, TARGET, COUNT and BUTTON,
     * which the spin animation leaves alone.
     */
    private static final int INPUT = 10;
    private static final int TARGET = 13;
    private static final int COUNT = 14;
    private static final int BUTTON = 16;
    private static final int INFO = 22;

    /**
     * Pane colours for the spin frames; each frame picks one at random for every animated slot.
     */
    private static final Material[] SPIN_COLORS = {
            Material.RED_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE,
            Material.YELLOW_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
            Material.CYAN_STAINED_GLASS_PANE, Material.BLUE_STAINED_GLASS_PANE,
            Material.PURPLE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE
    };

    private final UpgraderPlugin plugin;
    /**
     * Players whose next chat message is read as a catalog search, each mapped to the session it
     * returns to. An entry is removed when that message arrives or the player quits. Concurrent,
     * since the async chat thread removes entries while the main thread adds them.
     */
    private final Map<UUID, Session> searching = new ConcurrentHashMap<>();
    /**
     * Maps a player's UUID to the runnable that stops that player's spin task and resolves the
     * roll. An entry is added when a spin starts and removed by the finish itself, by onQuit or by
     * shutdown.
     */
    private final Map<UUID, Runnable> finishers = new HashMap<>();

    public UpgraderGui(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Per-open state of the main screen, used as the holder of its own inventory so handlers can
     * recognise that inventory by identity. count starts at 1, and spinning blocks every click and
     * drag and stops onClose from returning the input.
     */
    private static final class Session implements InventoryHolder {
        Inventory inv;
        Material target;
        int count = 1;
        boolean spinning;
        /** True while one of this session's own inventories is being closed
         *  deliberately (opening the catalog / returning from it), so the
         *  input item is not handed back to the player. */
        boolean keepInput;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /** Catalog screen with simple paging + name search. */
    private static final class Catalog implements InventoryHolder {
        /**
         * list is either the full catalog or a filtered copy of it. page is clamped to 0..pages-1,
         * and filter is kept so that paging stays within the same search.
         */
        Inventory inv;
        Session session;
        List<Material> list;
        int page;
        int pages;
        String filter;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    public void open(Player p) {
        // Each call builds a fresh session, so target and count start empty again. fillMain must
        // come before refresh, because refresh only writes TARGET, COUNT, INFO and BUTTON.
        Session s = new Session();
        s.inv = Bukkit.createInventory(s, 27, t("gui.title"));
        fillMain(s);
        refresh(s, p);
        p.openInventory(s.inv);
    }

    /* ---------------- main inventory ---------------- */

    private void fillMain(Session s) {
        ItemStack filler = named(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot except INPUT gets the gray filler, so an item already in INPUT survives. This
        // is also how the spin panes are cleared after a roll.
        for (int i = 0; i < 27; i++) {
            if (i != INPUT) s.inv.setItem(i, filler);
        }
    }

    private void refresh(Session s, Player p) {
        // Rebuilds the four dynamic slots from the current input value, target, count and the
        // player's cooldown. It is safe to call repeatedly.
        Values v = plugin.values();
        ItemStack input = s.inv.getItem(INPUT);
        double inputVal = v.stack(input);
        boolean hasInput = input != null && !input.getType().isAir();

        // target marker
        if (s.target == null) {
            s.inv.setItem(TARGET, named(Material.ITEM_FRAME,
                    t("target.none.name"),
                    t("target.none.lore")));
        } else {
            // The icon amount is clamped to the material's stack size, while the name shows the
            // real count. For example, count 100 on a 16-stack material shows 16 items labelled
            // 100.
            ItemStack mark = new ItemStack(s.target, Math.max(1,
                    Math.min(s.count, s.target.getMaxStackSize())));
            ItemMeta m = mark.getItemMeta();
            if (m != null) {
                m.setDisplayName(t("target.name", pretty(s.target), s.count));
                List<String> lore = new ArrayList<>();
                lore.add(t("target.value", fmt(v.unit(s.target) * s.count)));
                lore.add(t("target.change"));
                m.setLore(lore);
                mark.setItemMeta(m);
            }
            s.inv.setItem(TARGET, mark);
        }

        // count controller
        s.inv.setItem(COUNT, named(Material.PAPER,
                t("count.name", s.count),
                t("count.lore1"),
                t("count.lore2")));

        // The chance is left at 0 unless a target is chosen and the input is worth something. The
        // Locale.US format turns 0.375 into "37.5%".
        double chance = (s.target != null && inputVal > 0) ? v.chance(inputVal, s.target, s.count) : 0;
        int cooldown = plugin.limiter().remaining(p);

        // info compass
        if (!hasInput) {
            s.inv.setItem(INFO, named(Material.COMPASS, t("info.noinput")));
        } else if (inputVal <= 0) {
            s.inv.setItem(INFO, named(Material.COMPASS, t("info.badinput")));
        } else {
            s.inv.setItem(INFO, named(Material.COMPASS,
                    t("info.value", fmt(inputVal)),
                    s.target == null
                            ? t("info.picktarget")
                            : t("info.chance", String.format(Locale.US, "%.1f%%", chance * 100))));
        }

        // start button
        if (cooldown > 0) {
            // A running cooldown takes precedence over the not-ready state. The green button
            // appears only when there is no cooldown, a target is set and the input value is
            // positive.
            s.inv.setItem(BUTTON, named(Material.ORANGE_STAINED_GLASS_PANE,
                    t("button.cooldown", cooldown)));
        } else if (s.target == null || inputVal <= 0) {
            s.inv.setItem(BUTTON, named(Material.RED_STAINED_GLASS_PANE,
                    t("button.notready"), t("button.notready.lore")));
        } else {
            // The loss line is shown only when lossAmount is positive, so free, disabled or
            // economy-less setups show no charge.
            double loss = lossAmount(p, inputVal);
            List<String> lore = new ArrayList<>();
            lore.add(t("button.chance", String.format(Locale.US, "%.1f%%", chance * 100)));
            lore.add(t("button.burn"));
            if (loss > 0) {
                lore.add(t("button.loss", plugin.hooks().format(loss)));
            }
            s.inv.setItem(BUTTON, named(Material.LIME_STAINED_GLASS_PANE,
                    t("button.go"), lore.toArray(new String[0])));
        }
    }

    /** Re-runs refresh on the next tick so the input item is settled first. */
    private void scheduleRefresh(Session s, Player p) {
        // The click or drag has not yet been applied when the event fires, so the refresh runs a
        // tick later. It is skipped if the player left or now views another screen, since the
        // holder is compared with this exact session.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder() == s) {
                refresh(s, p);
            }
        });
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Routing uses the top inventory's holder, so clicks in the player's own inventory while a
        // screen is open also arrive here.
        InventoryHolder holder = e.getView().getTopInventory().getHolder();
        if (holder instanceof Session s) {
            handleMain(e, s);
        } else if (holder instanceof Catalog c) {
            handleCatalog(e, c);
        }
    }

    private void handleMain(InventoryClickEvent e, Session s) {
        Player p = (Player) e.getWhoClicked();
        if (s.spinning) {
            e.setCancelled(true);
            return;
        }
        int raw = e.getRawSlot();
        int topSize = e.getView().getTopInventory().getSize();

        // Raw slots at or above topSize belong to the player's inventory. A shift-click is
        // cancelled and done by hand: the whole stack moves into INPUT only when INPUT is empty,
        // and otherwise nothing moves. Collect-to-cursor is cancelled so a double-click cannot
        // pull panes or the input out of the top inventory.
        if (raw >= topSize) {
            // player inventory bottom
            if (e.isShiftClick()) {
                e.setCancelled(true);
                ItemStack moving = e.getCurrentItem();
                if (moving != null && !moving.getType().isAir()
                        && s.inv.getItem(INPUT) == null) {
                    s.inv.setItem(INPUT, moving.clone());
                    e.setCurrentItem(null);
                    scheduleRefresh(s, p);
                }
            } else if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                e.setCancelled(true);
            }
            return;
        }

        // Ordinary clicks on INPUT are left uncancelled so placing, swapping and taking work
        // normally. Only collect-to-cursor is blocked, and the refresh follows on the next tick.
        if (raw == INPUT) {
            if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                e.setCancelled(true);
                return;
            }
            scheduleRefresh(s, p);
            return;
        }

        // Every other top slot is cancelled, so filler and control items can never be taken.
        e.setCancelled(true);
        switch (raw) {
            case TARGET -> Bukkit.getScheduler().runTask(plugin, () -> openCatalog(p, s, 0, null));
            case COUNT -> {
                // The cap comes from config and is at least 1. Example: count 5 with shift-right
                // gives -5, which clamps to 1; count 60 with shift-left and a cap of 64 gives 70,
                // which clamps to 64.
                int cap = Math.max(1, plugin.getConfig().getInt("max-target-count", 64));
                int delta = switch (e.getClick()) {
                    case LEFT -> 1;
                    case RIGHT -> -1;
                    case SHIFT_LEFT -> 10;
                    case SHIFT_RIGHT -> -10;
                    default -> 0;
                };
                s.count = Math.max(1, Math.min(cap, s.count + delta));
                refresh(s, p);
            }
            case BUTTON -> startUpgrade(p, s);
            default -> {
                // filler / info — do nothing
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // In the catalog, any drag touching a top slot is cancelled. On the main screen, a drag is
        // cancelled if it touches a top slot other than INPUT. Drags confined to the player
        // inventory or to INPUT pass and trigger a refresh.
        InventoryHolder h = e.getView().getTopInventory().getHolder();
        int topSize = e.getView().getTopInventory().getSize();

        if (h instanceof Catalog) {
            for (int slot : e.getRawSlots()) {
                if (slot < topSize) {
                    e.setCancelled(true);
                    return;
                }
            }
        } else if (h instanceof Session s) {
            if (s.spinning) {
                e.setCancelled(true);
                return;
            }
            for (int slot : e.getRawSlots()) {
                if (slot < topSize && slot != INPUT) {
                    e.setCancelled(true);
                    return;
                }
            }
            scheduleRefresh(s, (Player) e.getWhoClicked());
        }
    }

    /* ---------------- catalog ---------------- */

    private void openCatalog(Player p, Session s, int page, String filter) {
        // This runs a tick after the click or chat, so the player may already have quit.
        if (!p.isOnline()) return;
        Catalog c = new Catalog();
        c.session = s;
        c.filter = filter;
        List<Material> all = plugin.values().catalog();
        if (filter != null && !filter.isBlank()) {
            // Spaces become underscores, and the query is matched as a substring of the lowercase
            // enum name, so "oak log" matches OAK_LOG.
            String q = filter.toLowerCase(Locale.ROOT).replace(' ', '_');
            c.list = new ArrayList<>();
            for (Material m : all) {
                if (m.name().toLowerCase(Locale.ROOT).contains(q)) c.list.add(m);
            }
        } else {
            c.list = all;
        }
        // Ceiling division at 45 entries per page, with at least one page: 0 or 45 entries give 1
        // page, and 46 give 2. The requested page is then clamped, so a stale index or a shorter
        // filtered list still lands on a valid page.
        c.pages = Math.max(1, (c.list.size() + 44) / 45);
        c.page = Math.max(0, Math.min(page, c.pages - 1));
        c.inv = Bukkit.createInventory(c, 54,
                t("cat.title", c.page + 1, c.pages));

        Values v = plugin.values();
        for (int i = 0; i < 45; i++) {
            // Entry index for slot i. For example, slot 3 on page 2 is entry 93. Filling stops at
            // the end of the list, leaving later slots empty.
            int idx = c.page * 45 + i;
            if (idx >= c.list.size()) break;
            Material m = c.list.get(idx);
            c.inv.setItem(i, named(m, "§f" + pretty(m),
                    t("cat.item.value", fmt(v.unit(m))),
                    t("cat.item.click")));
        }

        ItemStack filler = named(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The bottom row holds the controls: 45 is previous, 53 is next, 48 shows the count, 49
        // goes back and 50 starts a search. The arrows are placed only when such a page exists,
        // matching the checks in handleCatalog.
        for (int i = 45; i < 54; i++) c.inv.setItem(i, filler);
        if (c.page > 0) c.inv.setItem(45, named(Material.ARROW, t("cat.prev")));
        if (c.page < c.pages - 1) c.inv.setItem(53, named(Material.ARROW, t("cat.next")));
        c.inv.setItem(48, named(Material.PAPER,
                t("cat.count", c.list.size())
                        + (filter != null && !filter.isBlank() ? t("cat.search.suffix", filter) : "")));
        c.inv.setItem(49, named(Material.BARRIER, t("cat.back")));
        c.inv.setItem(50, named(Material.OAK_SIGN,
                t("cat.search"), t("cat.search.lore")));

        // Opening the catalog closes the current inventory; mark the session
        // so onClose keeps the input item. The close event has already fired
        // by the time openInventory returns.
        s.keepInput = true;
        p.openInventory(c.inv);
        s.keepInput = false;
    }

    /** Return to the (preserved) main screen after picking a target / cancelling. */
    private void backToMain(Player p, Session s) {
        if (!p.isOnline()) return;
        // openInventory closes the catalog first — flag it so onClose keeps
        // the session's input intact while we swap back.
        s.keepInput = true;
        // Refreshing before reopening makes the target marker and chance reflect the target just
        // picked.
        refresh(s, p);
        p.openInventory(s.inv);
        s.keepInput = false;
    }

    private void handleCatalog(InventoryClickEvent e, Catalog c) {
        // Every click is cancelled, including clicks in the player's own inventory. Negative raw
        // slots (outside the window) and slots from 54 up are then ignored.
        e.setCancelled(true);
        Player p = (Player) e.getWhoClicked();
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= 54) return;
        Session s = c.session;
        if (raw < 45) {
            int idx = c.page * 45 + raw;
            if (idx < c.list.size()) {
                s.target = c.list.get(idx);
                // The kept count is re-clamped to the current config cap when a new target is
                // picked.
                int cap = Math.max(1, plugin.getConfig().getInt("max-target-count", 64));
                s.count = Math.max(1, Math.min(s.count, cap));
                // Switch screens on the next tick, outside the click handler.
                Bukkit.getScheduler().runTask(plugin, () -> backToMain(p, s));
            }
            return;
        }
        if (raw == 45 && c.page > 0) {
            Bukkit.getScheduler().runTask(plugin, () -> openCatalog(p, s, c.page - 1, c.filter));
        } else if (raw == 53 && c.page < c.pages - 1) {
            Bukkit.getScheduler().runTask(plugin, () -> openCatalog(p, s, c.page + 1, c.filter));
        } else if (raw == 49) {
            Bukkit.getScheduler().runTask(plugin, () -> backToMain(p, s));
        } else if (raw == 50) {
            // Before the window closes, the input is returned so the player keeps it while typing.
            // The close that follows then finds INPUT empty, so the catalog branch of onClose
            // returns nothing twice. The session is parked in searching until the next chat
            // message.
            Bukkit.getScheduler().runTask(plugin, () -> {
                returnInput(s, p);
                searching.put(p.getUniqueId(), s);
                p.closeInventory();
                p.sendMessage(t("chat.search.prompt"));
            });
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        Session s = searching.remove(p.getUniqueId());
        if (s == null) return;
        e.setCancelled(true);
        String query = e.getMessage().trim();
        // Inventory work is handed back to the main thread. Either cancel word returns to the main
        // screen, and any other text opens page 0 filtered by it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            if (query.equalsIgnoreCase("отмена") || query.equalsIgnoreCase("cancel")) {
                backToMain(p, s);
            } else {
                openCatalog(p, s, 0, query);
            }
        });
    }

    /* ---------------- upgrade execution ---------------- */

    private void startUpgrade(Player p, Session s) {
        // Checks run in this order: target, input present, input value, target unit value,
        // cooldown, UpgradeEvent, balance. Any failure sends a message and leaves the input in
        // place.
        Values v = plugin.values();
        if (s.target == null) {
            p.sendMessage(t("msg.pick.target"));
            return;
        }
        ItemStack input = s.inv.getItem(INPUT);
        double inputVal = v.stack(input);
        if (input == null || input.getType().isAir()) {
            p.sendMessage(t("msg.pick.input"));
            return;
        }
        if (inputVal <= 0) {
            p.sendMessage(t("msg.bad.input"));
            return;
        }
        if (v.unit(s.target) <= 0) {
            p.sendMessage(t("msg.bad.target"));
            return;
        }
        int cooldown = plugin.limiter().remaining(p);
        if (cooldown > 0) {
            p.sendMessage(t("msg.cooldown", cooldown));
            refresh(s, p);
            return;
        }

        double chance = v.chance(inputVal, s.target, s.count);
        // Listeners receive a clone of the input, so changing that stack does not change the slot
        // item.
        UpgradeEvent pre = new UpgradeEvent(p, input.clone(), s.target, s.count, chance);
        Bukkit.getPluginManager().callEvent(pre);
        if (pre.isCancelled()) {
            p.sendMessage(t("msg.cancelled"));
            return;
        }

        // The balance is only checked here. The money is withdrawn in finish, and only when the
        // roll fails.
        double loss = lossAmount(p, inputVal);
        if (loss > 0 && !plugin.hooks().has(p, loss)) {
            p.sendMessage(t("msg.need.balance", plugin.hooks().format(loss)));
            return;
        }

        // The outcome is fixed before the animation. A chance of 1 or more always wins, and 0 or
        // less never does.
        boolean success = ThreadLocalRandom.current().nextDouble() < chance;
        // Captured so the finisher pays out what was rolled for, independent of the session
        // fields.
        Material target = s.target;
        int count = s.count;
        UUID owner = p.getUniqueId();

        // record cooldown, burn the input now
        plugin.limiter().record(p);
        // The input is destroyed before the animation starts, whatever the outcome.
        s.inv.setItem(INPUT, null);
        s.spinning = true;

        // Frames run every 2 ticks and elapsed advances by 2 per run. With the default of 40, the
        // runs at ticks 0 to 36 draw 19 frames and the run at tick 38 finishes.
        int ticks = Math.max(10, plugin.getConfig().getInt("spin-ticks", 40));
        // A one-element array serves as a mutable flag for the lambda. It makes finish run only
        // once even if the timer, the offline check, quit and shutdown all reach it.
        boolean[] finished = { false };

        Runnable finish = () -> {
            if (finished[0]) return;
            finished[0] = true;
            finishers.remove(owner);
            s.spinning = false;
            if (success) {
                give(p, target, count);
                p.sendMessage(t("msg.win", pretty(target), count));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            } else {
                p.sendMessage(t("msg.lose"));
                if (loss > 0) {
                    if (plugin.hooks().withdraw(p, loss)) {
                        p.sendMessage(t("msg.charged", plugin.hooks().format(loss)));
                    } else {
                        p.sendMessage(t("msg.charge.fail"));
                    }
                }
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
            // The panes are restored only if the player still has this session open. Otherwise the
            // next open builds a fresh session anyway.
            if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder() == s) {
                fillMain(s);
                refresh(s, p);
            }
        };

        BukkitRunnable spin = new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                elapsed += 2;
                if (!p.isOnline()) {
                    cancel();
                    finish.run();
                    return;
                }
                if (elapsed >= ticks) {
                    cancel();
                    finish.run();
                    return;
                }
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                for (int i = 0; i < 27; i++) {
                    // Skips INPUT, INFO and the whole middle row, and BUTTON is then set
                    // separately to the yellow pane.
                    if (i == INPUT || i == INFO || (i >= 9 && i < 18)) continue;
                    s.inv.setItem(i, named(
                            SPIN_COLORS[rnd.nextInt(SPIN_COLORS.length)],
                            t("spin.item")));
                }
                s.inv.setItem(BUTTON, named(Material.YELLOW_STAINED_GLASS_PANE,
                        t("spin.button")));
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f,
                        1f + rnd.nextFloat());
            }
        };
        spin.runTaskTimer(plugin, 0L, 2L);
        // Registered for onQuit and shutdown, which stop the timer and resolve the roll
        // immediately instead of waiting for the animation.
        finishers.put(owner, () -> {
            spin.cancel();
            finish.run();
        });
    }

    private String t(String key, Object... args) {
        // Looks up the text for the key in the plugin's language and passes args along to fill it
        // in.
        return plugin.lang().tr(key, args);
    }

    /** Money charged on a failed upgrade; 0 when disabled, exempt or no economy. */
    private double lossAmount(Player p, double value) {
        // The checks short-circuit in order: config switch, the upgrader.free permission, then the
        // economy hook. Only after all three pass is the amount computed.
        if (!plugin.getConfig().getBoolean("loss-charge-enabled", true)) return 0;
        if (p.hasPermission("upgrader.free")) return 0;
        if (!plugin.hooks().hasEconomy()) return 0;
        double amount;
        if ("fixed".equalsIgnoreCase(plugin.getConfig().getString("loss-charge-mode", "item-value"))) {
            amount = plugin.getConfig().getDouble("loss-charge-fixed", 100.0);
        } else {
            amount = value * plugin.getConfig().getDouble("money-per-value", 1.0);
        }
        // Rounds to two decimals and floors at zero. For example, a value of 12.3456 at 1.0 money
        // per value gives 1234.56, which rounds to 1235 and returns 12.35.
        return Math.max(0, Math.round(amount * 100.0) / 100.0);
    }

    private void give(Player p, Material m, int amount) {
        // Splits the amount into full stacks and drops any overflow at the player's feet. For
        // example, 100 of a 16-stack material becomes six stacks of 16 and one of 4.
        int stack = Math.max(1, m.getMaxStackSize());
        while (amount > 0) {
            int part = Math.min(stack, amount);
            Map<Integer, ItemStack> overflow = p.getInventory().addItem(new ItemStack(m, part));
            for (ItemStack drop : overflow.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), drop);
            }
            amount -= part;
        }
    }

    private void returnInput(Session s, Player p) {
        // The slot is cleared before the item is added, so a second call finds nothing and cannot
        // hand the item out twice.
        ItemStack input = s.inv.getItem(INPUT);
        if (input == null || input.getType().isAir()) return;
        s.inv.setItem(INPUT, null);
        Map<Integer, ItemStack> overflow = p.getInventory().addItem(input);
        for (ItemStack drop : overflow.values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), drop);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Uses the holder of the inventory being closed, which is not always the top view. The
        // catalog branch honours keepInput so that page turns and returns to the main screen keep
        // the input.
        InventoryHolder h = e.getInventory().getHolder();
        Player p = (Player) e.getPlayer();
        if (h instanceof Session s) {
            // Keep the input when closing mid-spin or while switching to the
            // catalog / back to the main screen.
            if (s.keepInput || s.spinning) return;
            returnInput(s, p);
        } else if (h instanceof Catalog c && !c.session.keepInput) {
            // Closing out of the catalog (Esc / X) — return the session's item.
            returnInput(c.session, p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Drops any pending search and resolves a running spin at once, so the roll is settled
        // when the player leaves.
        searching.remove(id);
        Runnable fin = finishers.remove(id);
        if (fin != null) fin.run();
    }

    /** Called on plugin disable: resolve active spins and close screens. */
    public void shutdown() {
        // Iterates over a copy because each finisher removes itself from finishers while it runs.
        // After this, no session is spinning, so closing the screens below lets onClose return the
        // inputs.
        for (Runnable r : new ArrayList<>(finishers.values())) r.run();
        finishers.clear();
        // Close any leftover upgrader screen.
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder();
            if (h instanceof Session || h instanceof Catalog) {
                p.closeInventory();
            }
        }
    }

    /* ---------------- helpers ---------------- */

    private static ItemStack named(Material m, String name, String... lore) {
        // The meta is null-checked before use. Lore is set only when at least one line is given.
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) meta.setLore(List.of(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    private static String pretty(Material m) {
        // Turns an enum name into words, so DIAMOND_SWORD becomes "Diamond Sword".
        String[] parts = m.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    private static String fmt(double v) {
        // Values of 100 and above drop the decimals, and smaller ones keep one. For example, 250.4
        // gives "250" and 12.34 gives "12.3".
        if (v >= 100) return String.format(Locale.US, "%.0f", v);
        return String.format(Locale.US, "%.1f", v);
    }
}
