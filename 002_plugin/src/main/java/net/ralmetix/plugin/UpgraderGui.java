/*
 * Runs an item-upgrade menu. The player puts a stack in the input slot, picks a target material
 * from a paged catalog that can be searched by chat, sets a quantity and presses a button. The
 * button checks the cooldown, rolls against a chance from the plugin's Values, consumes the input,
 * plays a colour animation, then gives the target or nothing. Session is the holder of the main
 * menu and keeps its state; Catalog is the holder of a catalog page and points back to its
 * Session, so every event handler recognises its own inventories by their holder. The keepInput
 * flag stops the input being returned while views are switched, and pending spins are finished on
 * quit or shutdown.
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
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Меню «Апгрейд предметов»:
 * слот ввода, цель, количество, шанс и кнопка (с кулдауном);
 * отдельно — каталог с поиском, чтобы выбрать, во что превратить предмет.
 */
public final class UpgraderGui implements Listener {

    /**
     * Slot layout of the 27-slot main menu. INPUT is the only top slot where the player may place
     * items; the other controls sit in the middle row (slots 9 to 17) and INFO in the bottom row.
     */
    private static final int INPUT = 10;
    private static final int TARGET = 13;
    private static final int COUNT = 14;
    private static final int BUTTON = 16;
    private static final int INFO = 22;

    /**
     * One colour is drawn at random from this array for each outer-row pane on every animation
     * frame.
     */
    private static final Material[] SPIN_COLORS = {
            Material.RED_STAINED_GLASS_PANE,
            Material.ORANGE_STAINED_GLASS_PANE,
            Material.YELLOW_STAINED_GLASS_PANE,
            Material.LIME_STAINED_GLASS_PANE,
            Material.CYAN_STAINED_GLASS_PANE,
            Material.BLUE_STAINED_GLASS_PANE,
            Material.PURPLE_STAINED_GLASS_PANE,
            Material.MAGENTA_STAINED_GLASS_PANE
    };

    private final UpgraderPlugin plugin;
    /** Игроки, от которых ждём текст поиска в чате. */
    private final Map<UUID, Session> searching = new ConcurrentHashMap<>();
    /** Незавершённые сессии прокрутки, ключ — UUID игрока. */
    private final Map<UUID, Runnable> finishers = new HashMap<>();

    public UpgraderGui(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /** Состояние одного открытого меню. */
    private static final class Session implements InventoryHolder {
        /**
         * The menu inventory whose holder is this session; handlers compare the open view's holder
         * with the session by identity to be sure it still shows this session.
         */
        Inventory inv;
        /**
         * Null until a catalog pick; refresh and startUpgrade treat null as not ready.
         */
        Material target;
        /**
         * Kept between 1 and the configured max-target-count by the count button and by a catalog
         * pick.
         */
        int count = 1;
        /**
         * True from the roll until finish runs; it blocks clicks and drags, and stops onClose from
         * returning the input.
         */
        boolean spinning;
        /** true, пока один из элементов этой сессии переоткрывается — не возвращаем предмет. */
        boolean keepInput;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /** Состояние каталога (конкретная страница + фильтр). */
    private static final class Catalog implements InventoryHolder {
        /**
         * A fresh Catalog is built for each page or filter change rather than being edited in
         * place.
         */
        Inventory inv;
        Session session;
        /**
         * Either the full catalog list from Values or a filtered list built in openCatalog.
         */
        List<Material> list;
        int page;
        /**
         * Never less than 1, so an empty search still has one page.
         */
        int pages;
        /**
         * Kept so that paging keeps the current search.
         */
        String filter;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * Each call makes a new Session, so every opening has its own target, count and input. The
     * menu is filled and refreshed before it is shown, so the first frame already has its
     * controls.
     */
    public void open(Player player) {
        Session s = new Session();
        s.inv = Bukkit.createInventory(s, 27, "§8Апгрейд предметов");
        fillMain(s);
        refresh(s, player);
        player.openInventory(s.inv);
    }

    /**
     * Covers every slot except INPUT with blank gray panes; refresh then draws over TARGET, COUNT,
     * INFO and BUTTON. Also used after a spin to wipe the coloured panes.
     */
    private void fillMain(Session s) {
        ItemStack pane = named(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int slot = 0; slot < 27; slot++) {
            if (slot == INPUT) continue;
            s.inv.setItem(slot, pane);
        }
    }

    /**
     * Reads the input slot again on every call, so it redraws the four control slots from whatever
     * the slot holds now.
     */
    private void refresh(Session s, Player player) {
        Values v = plugin.values();
        ItemStack input = s.inv.getItem(INPUT);
        double worth = v.stack(input);
        // Kept apart from worth because the INFO text tells an empty slot from an item worth
        // nothing.
        boolean hasItem = input != null && !input.getType().isAir();

        // Цель.
        if (s.target == null) {
            s.inv.setItem(TARGET, named(Material.ITEM_FRAME,
                    "§eВыбери желаемый предмет",
                    "§7Нажми, чтобы открыть каталог"));
        } else {
            // The display amount is clamped to the material's stack size, so a count of 64 ender
            // pearls shows a stack of 16 while the name still reads x64.
            ItemStack display = new ItemStack(s.target, Math.max(1, Math.min(s.count, s.target.getMaxStackSize())));
            var meta = display.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§aЖелаемый: §f" + pretty(s.target) + " §7x" + s.count);
                List<String> lore = new ArrayList<>();
                // Shows the unit value times the count; for example, a unit of 2.5 with count 4 is
                // shown as "10.0" by fmt.
                lore.add("§7Ценность: §f" + fmt(v.unit(s.target) * s.count));
                lore.add("§7Нажми, чтобы выбрать другой");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            s.inv.setItem(TARGET, display);
        }

        // Количество.
        s.inv.setItem(COUNT, named(Material.PAPER,
                "§eКоличество: §f" + s.count,
                "§7ЛКМ: +1   ПКМ: -1",
                "§7Shift+ЛКМ: +10   Shift+ПКМ: -10"));

        // Шанс и кнопка.
        double chance = (s.target != null && worth > 0) ? v.chance(worth, s.target, s.count) : 0;
        // Any positive remaining cooldown decides the button's look before the item and target are
        // checked.
        int cooldown = plugin.limiter().remaining(player);

        // The INFO text is chosen in this order: no item, an item worth nothing, then the worth
        // with either the chance or a prompt to pick a target.
        if (!hasItem) {
            s.inv.setItem(INFO, named(Material.COMPASS, "§7Положи предмет в левый слот"));
        } else if (worth <= 0) {
            s.inv.setItem(INFO, named(Material.COMPASS, "§cЭтот предмет нельзя апгрейдить"));
        } else {
            // The chance is a fraction shown as a percentage with one decimal, for example 0.125
            // becomes "12.5%"; Locale.US forces a dot as the decimal separator.
            s.inv.setItem(INFO, named(Material.COMPASS,
                    "§eТвоя ценность: §f" + fmt(worth),
                    s.target == null ? "§7Выбери желаемый предмет" : "§7Шанс: §a" + String.format(Locale.US, "%.1f%%", chance * 100)));
        }

        if (cooldown > 0) {
            s.inv.setItem(BUTTON, named(Material.ORANGE_STAINED_GLASS_PANE,
                    "§6ПЕРЕЗАРЯДКА " + cooldown + "с"));
        } else if (s.target == null || worth <= 0) {
            s.inv.setItem(BUTTON, named(Material.RED_STAINED_GLASS_PANE,
                    "§cНе готово", "§7Нужен предмет и желаемая цель"));
        } else {
            s.inv.setItem(BUTTON, named(Material.LIME_STAINED_GLASS_PANE,
                    "§a§lПРОКАЧАТЬ",
                    "§7Шанс успеха: §a" + String.format(Locale.US, "%.1f%%", chance * 100),
                    "§cПри провале предмет сгорает!"));
        }
    }

    /** Перерисовать сессию на следующий тик — после того, как событие клика по сессии отработает. */
    private void scheduleRefresh(Session s, Player player) {
        // Runs one tick later because the click or drag has not yet changed the slot while its
        // event is being handled. The holder check skips the redraw if the player has left or
        // switched away from this session.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == s) {
                refresh(s, player);
            }
        });
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Dispatch goes by the top inventory's holder, so clicks in the player's own inventory
        // also reach these handlers while a menu is open.
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();

        if (holder instanceof Session s) {
            handleMain(event, s);
        } else if (holder instanceof Catalog c) {
            handleCatalog(event, c);
        }
    }

    private void handleMain(InventoryClickEvent event, Session s) {
        Player player = (Player) event.getWhoClicked();
        // During a spin every click is cancelled, including those in the player's own inventory,
        // so nothing can be put into the emptied input slot.
        if (s.spinning) {
            event.setCancelled(true);
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots at or above the top size (27) belong to the player's inventory.
        if (slot >= event.getView().getTopInventory().getSize()) {
            // Инвентарь игрока. Shift+клик по предмету — переносим его во входной слот.
            if (event.isShiftClick()) {
                event.setCancelled(true);
                ItemStack moved = event.getCurrentItem();
                if (moved != null && !moved.getType().isAir() && s.inv.getItem(INPUT) == null) {
                    s.inv.setItem(INPUT, moved.clone());
                    event.setCurrentItem(null);
                    scheduleRefresh(s, player);
                }
            } else if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }

        // Vanilla handling of the input slot is allowed, and a redraw is scheduled for the next
        // tick to pick up the new contents.
        if (slot == INPUT) {
            // Сбор на курсор двойным кликом запрещён, остальные действия со слотом разрешены.
            if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
                return;
            }
            scheduleRefresh(s, player);
            return;
        }

        // All other top slots are cancelled, so panes and controls cannot be taken.
        event.setCancelled(true);

        switch (slot) {
            // The catalog is opened on the next tick instead of inside the click handler.
            case TARGET -> Bukkit.getScheduler().runTask(plugin, () -> openCatalog(player, s, 0, null));
            case COUNT -> {
                // The limit comes from config key max-target-count, default 64, and is never below
                // 1.
                int max = Math.max(1, plugin.getConfig().getInt("max-target-count", 64));
                int delta = switch (event.getClick()) {
                    case LEFT -> 1;
                    case RIGHT -> -1;
                    case SHIFT_LEFT -> 10;
                    case SHIFT_RIGHT -> -10;
                    default -> 0;
                };
                // For example, count 5 with shift-right gives 5 - 10 = -5, which is clamped to 1;
                // count 60 with shift-left gives 70, which is clamped to 64. Other click types
                // give delta 0 and only redraw.
                s.count = Math.max(1, Math.min(max, s.count + delta));
                refresh(s, player);
            }
            // Runs at once, inside the click event.
            case BUTTON -> startUpgrade(player, s);
            default -> { }
        }
    }

    /**
     * In a catalog, any drag that touches a top slot is refused. In the main menu a drag is
     * refused during a spin or when it covers a top slot other than INPUT, so a drag across INPUT
     * and the player's inventory is allowed.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory clicked = event.getView().getTopInventory();
        InventoryHolder holder = clicked.getHolder();
        int top = event.getView().getTopInventory().getSize();

        if (holder instanceof Catalog) {
            for (int slot : event.getRawSlots()) {
                if (slot < top) {
                    event.setCancelled(true);
                    return;
                }
            }
            return;
        }

        if (holder instanceof Session s) {
            if (s.spinning) {
                event.setCancelled(true);
                return;
            }
            for (int slot : event.getRawSlots()) {
                if (slot < top && slot != INPUT) {
                    event.setCancelled(true);
                    return;
                }
            }
            // An allowed drag may have changed INPUT, so the menu is redrawn on the next tick.
            scheduleRefresh(s, (Player) event.getWhoClicked());
        }
    }

    // --- Каталог с поиском ---

    private void openCatalog(Player player, Session s, int page, String filter) {
        // Calls arrive a tick after the request, when the player may already have left.
        if (!player.isOnline()) return;

        Catalog c = new Catalog();
        c.session = s;
        c.filter = filter;

        List<Material> all = plugin.values().catalog();
        if (filter != null && !filter.isBlank()) {
            // Lowercased, with spaces turned into underscores to match enum names by substring;
            // for example "diamond sword" becomes "diamond_sword" and matches DIAMOND_SWORD.
            String needle = filter.toLowerCase(Locale.ROOT).replace(' ', '_');
            c.list = new ArrayList<>();
            for (Material m : all) {
                if (m.name().toLowerCase(Locale.ROOT).contains(needle)) c.list.add(m);
            }
        } else {
            c.list = all;
        }

        // 45 entries per page, rounded up: 100 materials give (100+44)/45 = 3 pages, and an empty
        // list gives 0, which is raised to 1.
        c.pages = Math.max(1, (c.list.size() + 44) / 45);
        // The requested page is clamped, so a page index from before a filter change still lands
        // on a valid page.
        c.page = Math.max(0, Math.min(page, c.pages - 1));
        c.inv = Bukkit.createInventory(c, 54, "§8Каталог · стр. " + (c.page + 1) + "/" + c.pages);

        Values v = plugin.values();
        for (int slot = 0; slot < 45; slot++) {
            int index = c.page * 45 + slot;
            // The last page stops at the end of the list and leaves the remaining grid slots
            // empty.
            if (index >= c.list.size()) break;
            Material mat = c.list.get(index);
            c.inv.setItem(slot, named(mat, "§f" + pretty(mat),
                    "§7Ценность: §e" + fmt(v.unit(mat)),
                    "§aНажми, чтобы выбрать"));
        }

        // The bottom row (45 to 53) holds navigation. The arrows at 45 and 53 appear only when a
        // page exists in that direction; 48 shows the count, 49 goes back and 50 starts a search.
        ItemStack pane = named(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int slot = 45; slot < 54; slot++) c.inv.setItem(slot, pane);

        if (c.page > 0) c.inv.setItem(45, named(Material.ARROW, "§eНазад"));
        if (c.page < c.pages - 1) c.inv.setItem(53, named(Material.ARROW, "§eВперёд"));

        c.inv.setItem(48, named(Material.PAPER, "§7Предметов: " + c.list.size()
                + (filter != null && !filter.isBlank() ? " §8(поиск: " + filter + ")" : "")));
        c.inv.setItem(49, named(Material.BARRIER, "§cНазад к апгрейдеру"));
        c.inv.setItem(50, named(Material.OAK_SIGN, "§eПоиск",
                "§7Нажми и напиши название в чат"));

        // Opening a new view raises a close event for the old main menu or catalog; with keepInput
        // true, onClose does not hand the input back during the switch.
        s.keepInput = true;
        player.openInventory(c.inv);
        s.keepInput = false;
    }

    /**
     * Redraws first so that a newly picked target or count is shown, and uses the same keepInput
     * guard as openCatalog.
     */
    private void backToMain(Player player, Session s) {
        if (!player.isOnline()) return;
        s.keepInput = true;
        refresh(s, player);
        player.openInventory(s.inv);
        s.keepInput = false;
    }

    private void handleCatalog(InventoryClickEvent event, Catalog c) {
        // Every catalog click is cancelled, including those in the player's own inventory.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        // Clicks outside the window and raw slots of the player's inventory (54 and above) are
        // ignored.
        if (slot < 0 || slot >= 54) return;
        Session s = c.session;

        if (slot < 45) {
            // For example, page 1, slot 3 gives index 48.
            int index = c.page * 45 + slot;
            if (index < c.list.size()) {
                s.target = c.list.get(index);
                int max = Math.max(1, plugin.getConfig().getInt("max-target-count", 64));
                // The count is clamped again in case the configured maximum is now lower than the
                // stored count.
                s.count = Math.max(1, Math.min(s.count, max));
                Bukkit.getScheduler().runTask(plugin, () -> backToMain(player, s));
            }
            return;
        }

        switch (slot) {
            case 45 -> {
                // Paging builds a new catalog with the same filter.
                if (c.page > 0) Bukkit.getScheduler().runTask(plugin, () -> openCatalog(player, s, c.page - 1, c.filter));
            }
            case 53 -> {
                if (c.page < c.pages - 1) Bukkit.getScheduler().runTask(plugin, () -> openCatalog(player, s, c.page + 1, c.filter));
            }
            case 49 -> Bukkit.getScheduler().runTask(plugin, () -> backToMain(player, s));
            case 50 -> Bukkit.getScheduler().runTask(plugin, () -> {
                // Перед поиском в чате возвращаем предмет из входного слота.
                returnInput(s, player);
                // The session is stored before the inventory closes, so the next chat line from
                // this player is taken as the query.
                searching.put(player.getUniqueId(), s);
                player.closeInventory();
                player.sendMessage("§eНапиши в чат название предмета (например: diamond) или «отмена».");
            });
            default -> { }
        }
    }

    // --- Поиск через чат ---

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove means only the first message after pressing search is used; later messages are
        // left as normal chat.
        Session s = searching.remove(player.getUniqueId());
        if (s == null) return;

        // Cancelled so that the query is not broadcast to other players.
        event.setCancelled(true);
        String query = event.getMessage().trim();
        // The chat event is asynchronous, so all inventory work is moved to the main thread
        // through the scheduler.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            // "отмена" or "cancel", in any case, returns to the main menu. Any other text becomes
            // the filter; an empty message is blank and shows the full list.
            if (query.equalsIgnoreCase("отмена") || query.equalsIgnoreCase("cancel")) {
                backToMain(player, s);
            } else {
                openCatalog(player, s, 0, query);
            }
        });
    }

    // --- Сам апгрейд ---

    private void startUpgrade(Player player, Session s) {
        // Checks run in order: target, input, input worth, target unit value, then cooldown. Each
        // failure sends a message and leaves the item in the slot.
        Values v = plugin.values();
        if (s.target == null) {
            player.sendMessage("§cСначала выбери желаемый предмет.");
            return;
        }
        ItemStack input = s.inv.getItem(INPUT);
        double worth = v.stack(input);
        if (input == null || input.getType().isAir()) {
            player.sendMessage("§cПоложи предмет в левый слот.");
            return;
        }
        if (worth <= 0) {
            player.sendMessage("§cЭтот предмет нельзя апгрейдить.");
            return;
        }
        if (v.unit(s.target) <= 0) {
            player.sendMessage("§cЭтот предмет нельзя получить.");
            return;
        }
        int cooldown = plugin.limiter().remaining(player);
        if (cooldown > 0) {
            player.sendMessage("§6Перезарядка: " + cooldown + " с.");
            // Redrawn so that the button shows the cooldown.
            refresh(s, player);
            return;
        }

        double chance = v.chance(worth, s.target, s.count);
        // nextDouble is in [0, 1), so a chance of 0.3 succeeds when the draw is below 0.3; a
        // chance of 1 or more always succeeds, and 0 or less never does.
        boolean success = ThreadLocalRandom.current().nextDouble() < chance;

        // Captured now, so changes to the session during the spin do not alter the reward.
        Material target = s.target;
        int count = s.count;
        UUID uuid = player.getUniqueId();

        // The cooldown is recorded and the input removed before the animation; on failure nothing
        // is returned.
        plugin.limiter().record(player);
        s.inv.setItem(INPUT, null);
        s.spinning = true;

        // spin-ticks defaults to 40 and is at least 10. Each run adds 2, so with 40 the twentieth
        // run, about 38 ticks after the start, finishes instead of drawing.
        int spinTicks = Math.max(10, plugin.getConfig().getInt("spin-ticks", 40));
        // A one-element array lets the lambda set the flag, so the outcome is applied once even if
        // the timer and a quit or shutdown both call finish.
        boolean[] finished = {false};

        // Removes its finisher entry and clears spinning, then gives the reward or reports the
        // loss. It redraws only if the player is still viewing this session.
        Runnable finish = () -> {
            if (finished[0]) return;
            finished[0] = true;
            finishers.remove(uuid);
            s.spinning = false;

            if (success) {
                give(player, target, count);
                player.sendMessage("§a§lУСПЕХ! §7Ты получил §f" + pretty(target) + " §7x" + count);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            } else {
                player.sendMessage("§c§lПРОВАЛ. §7Предмет сгорел.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
            if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == s) {
                // fillMain wipes the coloured panes before the controls are drawn again.
                fillMain(s);
                refresh(s, player);
            }
        };

        BukkitRunnable spinner = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks += 2;
                // A player who went offline mid-spin gets the outcome at once.
                if (!player.isOnline()) {
                    cancel();
                    finish.run();
                    return;
                }
                if (ticks >= spinTicks) {
                    cancel();
                    finish.run();
                    return;
                }
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // Each frame recolours the top and bottom rows except INFO; the middle row keeps
                // its controls, and the button becomes a yellow pane.
                for (int slot = 0; slot < 27; slot++) {
                    if (slot == INPUT || slot == INFO) continue;
                    if (slot >= 9 && slot < 18) continue; // средний ряд с элементами управления не трогаем
                    s.inv.setItem(slot, named(SPIN_COLORS[random.nextInt(SPIN_COLORS.length)], "§7крутим..."));
                }
                s.inv.setItem(BUTTON, named(Material.YELLOW_STAINED_GLASS_PANE, "§eкрутим..."));
                // The pitch is random between 1 and 2.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1f + random.nextFloat());
            }
        };
        // The first frame runs at once, then one every 2 ticks.
        spinner.runTaskTimer(plugin, 0L, 2L);
        // Registered so that onQuit and shutdown can stop the timer and still settle the outcome.
        finishers.put(uuid, () -> {
            spinner.cancel();
            finish.run();
        });
    }

    /**
     * Splits the count into parts no larger than the stack size; for example, 40 of a 16-stack
     * item is added as 16, 16 and 8. Whatever does not fit is dropped at the player's feet.
     */
    private void give(Player player, Material target, int count) {
        int stackSize = Math.max(1, target.getMaxStackSize());
        int left = count;
        while (left > 0) {
            int part = Math.min(stackSize, left);
            var leftover = player.getInventory().addItem(new ItemStack(target, part));
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
            left -= part;
        }
    }

    /** Возвращает предмет из входного слота владельцу. */
    private void returnInput(Session s, Player player) {
        ItemStack input = s.inv.getItem(INPUT);
        if (input == null || input.getType().isAir()) return;
        // The slot is cleared before the item is added, so it is never in both places; any
        // overflow is dropped at the player's feet.
        s.inv.setItem(INPUT, null);
        for (ItemStack drop : player.getInventory().addItem(input).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Closing the main menu returns the input unless a view switch or a spin is under way.
        // Closing a catalog returns its session's input unless the player is switching back or
        // paging.
        InventoryHolder holder = event.getInventory().getHolder();
        Player player = (Player) event.getPlayer();

        if (holder instanceof Session s) {
            if (!s.keepInput && !s.spinning) returnInput(s, player);
        } else if (holder instanceof Catalog c) {
            if (!c.session.keepInput) returnInput(c.session, player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A pending search is dropped, and a running spin is finished at once so its outcome is
        // applied.
        UUID uuid = event.getPlayer().getUniqueId();
        searching.remove(uuid);
        Runnable finish = finishers.remove(uuid);
        if (finish != null) finish.run();
    }

    /**
     * Finishes all running spins, then closes every open upgrade menu or catalog.
     */
    public void shutdown() {
        // Завершаем активные прокрутки, чтобы не потерять предметы при выключении.
        for (Runnable finish : new ArrayList<>(finishers.values())) finish.run();
        finishers.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            // Closing raises onClose, which hands any input back to its owner.
            if (holder instanceof Session || holder instanceof Catalog) player.closeInventory();
        }
    }

    // --- хелперы ---

    private static ItemStack named(Material material, String name, String... lore) {
        // When the material has no item meta, the plain item is returned without a name.
        ItemStack item = new ItemStack(material);
        var meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) meta.setLore(List.of(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Turns enum names into title case, for example DIAMOND_SWORD becomes "Diamond Sword".
     */
    private static String pretty(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Values of 100 or more are shown with no decimals and smaller ones with one, for example
     * 1234.56 becomes "1235" and 12.34 becomes "12.3".
     */
    private static String fmt(double value) {
        if (value >= 100) return String.format(Locale.US, "%.0f", value);
        return String.format(Locale.US, "%.1f", value);
    }
}
