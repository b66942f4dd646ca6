// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit;

import java.util.Locale;

/**
 * A sample of the game's materials with their real stack sizes and durabilities: the plug-in's own
 * constants, items for every value rule, every excluded kind, and enough items for two catalog pages.
 */
public enum Material {
    AIR(64, 0, false), CAVE_AIR(64, 0, false), WATER(64, 0, false),
    STONE, DIRT, COBBLESTONE, SAND, GRAVEL, GLASS, OAK_LOG, STRIPPED_OAK_LOG, OAK_PLANKS, STICK, TORCH,
    APPLE, BREAD, WHEAT, STRING, FEATHER, LEATHER, BONE, FLINT, CLAY_BALL, BRICK, BOOK, SLIME_BALL,
    OAK_SIGN(16), ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), PAPER, COMPASS, ARROW, ITEM_FRAME,
    WOODEN_PICKAXE(1, 59), STONE_SWORD(1, 131), BOW(1, 384), SHIELD(1, 336), FISHING_ROD(1, 64), SADDLE(1),
    GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    MAGENTA_STAINED_GLASS_PANE,
    ENCHANTED_GOLDEN_APPLE, GOLDEN_APPLE, NETHER_STAR, ELYTRA(1, 432), DRAGON_EGG, DRAGON_HEAD,
    TOTEM_OF_UNDYING(1), BEACON, NETHERITE_INGOT, NETHERITE_BLOCK, NETHERITE_SWORD(1, 2031),
    NETHERITE_CHESTPLATE(1, 592), ANCIENT_DEBRIS, TRIDENT(1, 250), SHULKER_SHELL, SHULKER_BOX(1),
    DIAMOND, DIAMOND_ORE, DIAMOND_BLOCK, DIAMOND_PICKAXE(1, 1561), DIAMOND_AXE(1, 1561), DIAMOND_SHOVEL(1, 1561),
    DIAMOND_HOE(1, 1561), DIAMOND_SWORD(1, 1561), DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528),
    DIAMOND_LEGGINGS(1, 495), DIAMOND_BOOTS(1, 429), DIAMOND_HORSE_ARMOR(1),
    EMERALD, EMERALD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GOLD_BLOCK, GOLDEN_SWORD(1, 32),
    IRON_INGOT, IRON_NUGGET, IRON_BLOCK, IRON_PICKAXE(1, 250), IRON_SWORD(1, 250), IRON_HELMET(1, 165),
    IRON_CHESTPLATE(1, 240), IRON_LEGGINGS(1, 225), IRON_BOOTS(1, 195),
    OBSIDIAN, QUARTZ, QUARTZ_BLOCK, LAPIS_LAZULI, LAPIS_BLOCK, COPPER_INGOT, COPPER_BLOCK, REDSTONE,
    REDSTONE_BLOCK, COAL, CHARCOAL, COAL_BLOCK,
    PIG_SPAWN_EGG, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, STRUCTURE_BLOCK, STRUCTURE_VOID, JIGSAW, BARRIER,
    LIGHT, DEBUG_STICK(1), KNOWLEDGE_BOOK(1), BEDROCK, REINFORCED_DEEPSLATE, END_PORTAL_FRAME, FILLED_MAP,
    LEGACY_STONE;

    private final int maxStack;
    private final short maxDurability;
    private final boolean item;

    Material() {
        this(64, 0, true);
    }

    Material(int maxStack) {
        this(maxStack, 0, true);
    }

    Material(int maxStack, int maxDurability) {
        this(maxStack, maxDurability, true);
    }

    Material(int maxStack, int maxDurability, boolean item) {
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
        this.item = item;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    /** Blocks with no item form, such as water, are no items. */
    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** Takes "diamond_block", "Diamond Block" or "minecraft:diamond_block"; legacy names are not matched. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        key = key.replaceAll("\\s+", "_");
        try {
            Material m = valueOf(key);
            return m.isLegacy() ? null : m;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
