/*
 * Prices materials and item stacks and turns a stake into a success chance. reload pulls the
 * multiplier, house edge, chance bounds, per-material overrides and blacklist from the config.
 * unit takes an override or a name heuristic, stack scales that by amount and wear, and chance
 * compares a stake with the target's total price. catalog lists every non-excluded material sorted
 * by unit price and is cached until the next reload. reload, excluded, unit and catalog
 * synchronize on the instance, so a reload does not interleave with a lookup.
 */
package net.ralmetix.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Оценка стоимости предмета в условных единицах v.
 * Приоритет: ручной override в конфиге → эвристика по материалу (блок = 9x,
 * часть экипировки = N деталей). Плюс глобальный множитель.
 * Прочность предмета тоже учитывается: изношенный предмет стоит меньше.
 */
public final class Values {

    /**
     * Order matters because heuristic takes the first key the material name contains:
     * ENCHANTED_GOLDEN_APPLE comes before GOLD, so it gets 800 rather than 25.
     */
    private static final LinkedHashMap<String, Double> KEYWORDS = new LinkedHashMap<>();
    /**
     * Name suffix to multiplier for tools and armour, e.g. DIAMOND_CHESTPLATE = 100 × 8 = 800.
     */
    private static final LinkedHashMap<String, Integer> PIECES = new LinkedHashMap<>();

    static {
        // первое совпадение побеждает, поэтому куски идут в нужном порядке
        KEYWORDS.put("ENCHANTED_GOLDEN_APPLE", 800.0);
        KEYWORDS.put("NETHER_STAR", 600.0);
        KEYWORDS.put("ELYTRA", 1000.0);
        KEYWORDS.put("DRAGON", 1500.0);
        KEYWORDS.put("TOTEM", 500.0);
        KEYWORDS.put("BEACON", 900.0);
        KEYWORDS.put("NETHERITE", 400.0);
        KEYWORDS.put("ANCIENT_DEBRIS", 300.0);
        KEYWORDS.put("TRIDENT", 300.0);
        KEYWORDS.put("SHULKER", 120.0);
        KEYWORDS.put("DIAMOND", 100.0);
        KEYWORDS.put("EMERALD", 40.0);
        KEYWORDS.put("GOLD", 25.0);
        KEYWORDS.put("IRON", 10.0);
        KEYWORDS.put("OBSIDIAN", 8.0);
        KEYWORDS.put("QUARTZ", 4.0);
        KEYWORDS.put("LAPIS", 4.0);
        KEYWORDS.put("COPPER", 3.0);
        KEYWORDS.put("REDSTONE", 3.0);
        KEYWORDS.put("COAL", 3.0);

        PIECES.put("_PICKAXE", 3);
        PIECES.put("_AXE", 3);
        PIECES.put("_SHOVEL", 1);
        PIECES.put("_HOE", 2);
        PIECES.put("_SWORD", 2);
        PIECES.put("_HELMET", 5);
        PIECES.put("_CHESTPLATE", 8);
        PIECES.put("_LEGGINGS", 7);
        PIECES.put("_BOOTS", 4);
    }

    private final UpgraderPlugin plugin;
    private final Map<Material, Double> overrides = new EnumMap<>(Material.class);
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);
    /**
     * Lazily built sorted list; null means it must be rebuilt on the next catalog call.
     */
    private List<Material> catalog;

    private double multiplier = 1.0, edge = 0.10, minChance = 0.01, maxChance = 0.95;

    public Values(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        overrides.clear();
        blacklist.clear();
        // The cache is dropped because its contents and order depend on the blacklist, overrides
        // and multiplier reloaded below.
        catalog = null;
        FileConfiguration cfg = plugin.getConfig();
        // A multiplier below 0.01 is raised to 0.01, so the config cannot zero or negate all
        // prices.
        multiplier = Math.max(0.01, cfg.getDouble("global-value-multiplier", 1.0));
        // Edge is capped at 0.99 so the (1 - edge) factor in chance stays positive.
        edge = clamp(cfg.getDouble("house-edge", 0.10), 0.0, 0.99);
        minChance = clamp(cfg.getDouble("min-chance", 0.01), 0.0, 1.0);
        // The lower bound is minChance, so a config with max below min collapses to min, e.g. min
        // 0.2 and max 0.1 give both 0.2.
        maxChance = clamp(cfg.getDouble("max-chance", 0.95), minChance, 1.0);

        ConfigurationSection section = cfg.getConfigurationSection("value-overrides");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Unknown names are logged and skipped instead of failing the whole reload.
                Material mat = Material.matchMaterial(key);
                if (mat == null) {
                    plugin.getLogger().warning("value-overrides: неизвестный предмет " + key);
                    continue;
                }
                overrides.put(mat, section.getDouble(key));
            }
        }
        for (String name : cfg.getStringList("blacklist")) {
            Material mat = Material.matchMaterial(name);
            if (mat == null) {
                plugin.getLogger().warning("blacklist: неизвестный предмет " + name);
                continue;
            }
            blacklist.add(mat);
        }
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    public synchronized boolean excluded(Material mat) {
        // Legacy, non-item and air materials are excluded along with the config blacklist and the
        // name rules below.
        if (mat == null || mat.isLegacy() || !mat.isItem() || mat.isAir()) return true;
        if (blacklist.contains(mat)) return true;
        String n = mat.name();
        return n.endsWith("SPAWN_EGG")
                || n.contains("COMMAND_BLOCK")
                || n.startsWith("STRUCTURE_")
                || n.equals("JIGSAW")
                || n.equals("BARRIER")
                || n.equals("LIGHT")
                || n.equals("DEBUG_STICK")
                || n.equals("KNOWLEDGE_BOOK")
                || n.equals("BEDROCK")
                || n.equals("REINFORCED_DEEPSLATE")
                || n.equals("END_PORTAL_FRAME")
                || n.equals("FILLED_MAP");
    }

    /** Цена единицы материала, с учетом множителя. -1 если предмет исключен. */
    public synchronized double unit(Material mat) {
        // -1 marks an excluded material; stack and chance treat a non-positive price as worth
        // nothing.
        if (excluded(mat)) return -1;
        Double override = overrides.get(mat);
        double base = override != null ? override : heuristic(mat);
        // The 0.01 floor keeps a zero or negative override positive, e.g. override 0 × multiplier
        // 1 gives 0.01.
        return Math.max(0.01, base * multiplier);
    }

    /**
     * Unknown names get 1.0; a keyword price is multiplied by 9 for blocks or by the PIECES count
     * for tools and armour, e.g. IRON_BLOCK = 10 × 9 = 90, GOLDEN_SWORD = 25 × 2 = 50.
     */
    private double heuristic(Material mat) {
        String n = mat.name();
        double base = -1;
        for (Map.Entry<String, Double> entry : KEYWORDS.entrySet()) {
            if (n.contains(entry.getKey())) {
                base = entry.getValue();
                break;
            }
        }
        if (base < 0) return 1.0;
        // Tested before the suffixes, so DIAMOND_BLOCK gives 100 × 9 = 900.
        if (n.endsWith("_BLOCK")) return base * 9;
        for (Map.Entry<String, Integer> entry : PIECES.entrySet()) {
            if (n.endsWith(entry.getKey())) return base * entry.getValue();
        }
        return base;
    }

    /** Полная стоимость стака с поправкой на потертость предмета. 0 если исключен. */
    public double stack(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        double unit = unit(item.getType());
        if (unit <= 0) return 0;
        double value = unit * item.getAmount();
        ItemMeta meta = item.getItemMeta();
        short max = item.getType().getMaxDurability();
        // Wear lowers value linearly but not below 5%, e.g. unit 100, max durability 250, damage
        // 200 gives 100 × 0.2 = 20; a fully worn item keeps 5.
        if (meta instanceof Damageable dmg && max > 0) {
            value *= Math.max(0.05, 1.0 - dmg.getDamage() / (double) max);
        }
        return value;
    }

    /** Шанс успеха при ставке stake за amount штук предмета. */
    public double chance(double stake, Material mat, int amount) {
        // For an excluded target unit is -1, so total is negative and the chance is 0.
        double total = unit(mat) * amount;
        if (total <= 0 || stake <= 0) return 0;
        // Stake 50 against a target total of 200 with edge 0.10 gives 0.25 × 0.9 = 0.225; the
        // clamp means any positive stake gets at least minChance.
        double raw = stake / total * (1.0 - edge);
        return clamp(raw, minChance, maxChance);
    }

    /** Все доступные предметы, отсортированные по цене. */
    public synchronized List<Material> catalog() {
        // Built by scanning every Material; equal prices are ordered by enum name so the order is
        // stable.
        if (catalog == null) {
            List<Material> list = new ArrayList<>();
            for (Material mat : Material.values()) {
                if (!excluded(mat)) list.add(mat);
            }
            list.sort(Comparator.comparingDouble(this::unit).thenComparing(Enum::name));
            catalog = list;
        }
        return catalog;
    }
}
