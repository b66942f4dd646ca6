/*
 * Assigns a numeric value to each item material and derives stack values and upgrade win chances
 * from it. A material's value is either a configured override or a name-based guess, and the guess
 * is scaled by a global multiplier. reload reads the config and clears the cached catalog, so the
 * catalog is rebuilt lazily afterwards. Most methods are synchronized on the instance, so a reload
 * cannot interleave with those lookups. stack and chance both build on unit and treat its negative
 * result as zero.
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

public final class Values {
    // Checked in insertion order; the first keyword contained in the material name wins.
    private static final LinkedHashMap<String, Double> KEYWORDS = new LinkedHashMap<>();
    // Multipliers by tool/armour suffix.
    private static final LinkedHashMap<String, Integer> PIECES = new LinkedHashMap<>();

    static {
        // Order matters because the first match wins. ENCHANTED_GOLDEN_APPLE is listed before
        // GOLD, so it scores 800 rather than 25. A plain GOLDEN_APPLE still contains "GOLD" and
        // scores 25.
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

        // Suffix multipliers applied to the keyword base, for example DIAMOND_CHESTPLATE scores
        // 100 × 8 = 800.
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
    /**
     * Per-material values from config; these replace the heuristic but are still scaled by
     * multiplier.
     */
    private final Map<Material, Double> overrides = new EnumMap<>(Material.class);
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);
    private double multiplier = 1.0;
    private double edge = 0.10;
    private double minChance = 0.01;
    private double maxChance = 0.95;
    /**
     * Null means the sorted catalog must be rebuilt on the next call to catalog.
     */
    private List<Material> catalog;

    public Values(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        overrides.clear();
        blacklist.clear();
        catalog = null;
        FileConfiguration config = plugin.getConfig();
        // The floor of 0.01 keeps the multiplier from zeroing or negating every value.
        multiplier = Math.max(0.01, config.getDouble("global-value-multiplier", 1.0));
        edge = clamp(config.getDouble("house-edge", 0.10), 0.0, 0.99);
        minChance = clamp(config.getDouble("min-chance", 0.01), 0.0, 1.0);
        // minChance is clamped first and then serves as maxChance's lower bound, so the chance
        // range can never be inverted.
        maxChance = clamp(config.getDouble("max-chance", 0.95), minChance, 1.0);
        ConfigurationSection section = config.getConfigurationSection("value-overrides");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Unknown names are logged and skipped, so one bad entry does not abort the
                // reload.
                Material material = Material.matchMaterial(key);
                if (material == null) {
                    plugin.getLogger().warning("value-overrides: unknown item " + key);
                    continue;
                }
                overrides.put(material, section.getDouble(key));
            }
        }
        for (String key : config.getStringList("blacklist")) {
            Material material = Material.matchMaterial(key);
            if (material == null) {
                plugin.getLogger().warning("blacklist: unknown item " + key);
                continue;
            }
            blacklist.add(material);
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public synchronized boolean excluded(Material material) {
        // Null, legacy, non-item and air materials are always excluded, whatever the config says.
        if (material == null || material.isLegacy() || !material.isItem() || material.isAir()) return true;
        if (blacklist.contains(material)) return true;
        String name = material.name();
        // These name patterns exclude further materials, whether or not they appear in the
        // blacklist.
        return name.endsWith("SPAWN_EGG")
                || name.contains("COMMAND_BLOCK")
                || name.startsWith("STRUCTURE_")
                || name.equals("JIGSAW")
                || name.equals("BARRIER")
                || name.equals("LIGHT")
                || name.equals("DEBUG_STICK")
                || name.equals("KNOWLEDGE_BOOK")
                || name.equals("BEDROCK")
                || name.equals("REINFORCED_DEEPSLATE")
                || name.equals("END_PORTAL_FRAME")
                || name.equals("FILLED_MAP");
    }

    /** Value of a single item, or -1 if the material is excluded. */
    public synchronized double unit(Material material) {
        // -1 marks an excluded material; stack and chance treat any value at or below zero as
        // worthless.
        if (excluded(material)) return -1.0;
        Double override = overrides.get(material);
        double base = override != null ? override : heuristic(material);
        // The 0.01 floor means a zero or negative override still yields 0.01, never 0.
        return Math.max(0.01, base * multiplier);
    }

    private double heuristic(Material material) {
        String name = material.name();
        // -1 marks that no keyword matched.
        double base = -1.0;
        for (Map.Entry<String, Double> entry : KEYWORDS.entrySet()) {
            if (name.contains(entry.getKey())) {
                base = entry.getValue();
                break;
            }
        }
        // Materials matching no keyword are worth 1.0 before the multiplier.
        if (base < 0) return 1.0;
        // Blocks are checked before tool and armour suffixes: DIAMOND_BLOCK gives 100 × 9 = 900.
        if (name.endsWith("_BLOCK")) return base * 9.0;
        for (Map.Entry<String, Integer> entry : PIECES.entrySet()) {
            if (name.endsWith(entry.getKey())) return base * entry.getValue();
        }
        // A keyword match with no suffix, such as NETHERITE_INGOT, keeps the plain base, 400.
        return base;
    }

    /** Value of a whole stack, scaled down by wear for damageable items. */
    public double stack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return 0;
        double unit = unit(stack.getType());
        if (unit <= 0) return 0;
        double value = unit * stack.getAmount();
        ItemMeta meta = stack.getItemMeta();
        short maxDurability = stack.getType().getMaxDurability();
        // Wear scales the value, with a floor of 5 percent. For example, with max durability 100
        // and damage 60, remaining is 0.4, so a 300 pickaxe counts as 120. Materials with zero max
        // durability skip this.
        if (meta instanceof Damageable damageable && maxDurability > 0) {
            double remaining = 1.0 - (((double) damageable.getDamage()) / maxDurability);
            value *= Math.max(0.05, remaining);
        }
        return value;
    }

    public double chance(double staked, Material material, int amount) {
        // An excluded material gives a negative target, which the next check turns into a zero
        // chance.
        double target = unit(material) * amount;
        if (target <= 0 || staked <= 0) return 0;
        // Staking 500 against a 1000 target with edge 0.10 gives 0.5 × 0.9 = 0.45. Staking 2000
        // gives 1.8, which is clamped down to maxChance, 0.95 by default.
        return clamp((staked / target) * (1.0 - edge), minChance, maxChance);
    }

    public synchronized List<Material> catalog() {
        // Built once and reused until reload sets catalog back to null.
        if (catalog == null) {
            List<Material> list = new ArrayList<>();
            for (Material material : Material.values()) {
                if (!excluded(material)) list.add(material);
            }
            // Sorted by ascending unit value, with ties broken by name. The unit calls re-enter
            // this monitor, which Java's reentrant locks allow.
            list.sort(Comparator.comparingDouble(this::unit).thenComparing(Enum::name));
            catalog = list;
        }
        // Each call returns the same list instance until the next reload.
        return catalog;
    }
}
