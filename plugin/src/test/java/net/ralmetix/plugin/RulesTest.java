/*
 * Checks the rules the features rest on, one class at a time. Values covers item values, chance
 * and catalog order; Limiter the try limit; Lang placeholder filling; Hooks the economy choice and
 * money formatting; and the upgrader screen covers inventory and spin handling. Most tests read a
 * part of the plug-in straight from a Fixture, while the screen tests replay console lines. The
 * worked numbers show the defaults: a diamond is worth 100, and the chance is stake over target
 * value times 0.9, held between 0.01 and 0.95.
 */
package net.ralmetix.plugin;

import static net.ralmetix.plugin.Fixture.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Bank;
import standin.StandInPlayer;

/** The rules, branches and error paths that the features rest on, by class. */
class RulesTest {
    @TempDir
    Path dir;

    /* ---------------- Values ---------------- */

    @Test
    void valuesPriceByKeywordBlockAndPiece() throws Exception {
        // Derived values build on the 100-per-diamond base. A block is 9 x 100, and each diamond
        // tool or armour piece is a multiple of 100, such as 300 for the pickaxe and 800 for the
        // chestplate. The ore equals one diamond, the netherite block is 3600, and the stone sword
        // is 1, the same as stone.
        Values v = new Fixture(dir).plugin.values();
        Map<Material, Double> expected = Map.ofEntries(Map.entry(Material.ENCHANTED_GOLDEN_APPLE, 800.0),
                Map.entry(Material.GOLDEN_APPLE, 25.0), Map.entry(Material.DIAMOND_BLOCK, 900.0),
                Map.entry(Material.DIAMOND_ORE, 100.0), Map.entry(Material.DIAMOND_PICKAXE, 300.0),
                Map.entry(Material.DIAMOND_AXE, 300.0), Map.entry(Material.DIAMOND_SHOVEL, 100.0),
                Map.entry(Material.DIAMOND_HOE, 200.0), Map.entry(Material.DIAMOND_SWORD, 200.0),
                Map.entry(Material.DIAMOND_HELMET, 500.0), Map.entry(Material.DIAMOND_CHESTPLATE, 800.0),
                Map.entry(Material.DIAMOND_LEGGINGS, 700.0), Map.entry(Material.DIAMOND_BOOTS, 400.0),
                Map.entry(Material.NETHERITE_BLOCK, 3600.0), Map.entry(Material.STONE_SWORD, 1.0),
                Map.entry(Material.STONE, 1.0));
        expected.forEach((m, value) -> assertEquals(value, v.unit(m), m.name()));
    }

    @Test
    void globalMultiplierHasAFloor() throws Exception {
        // A multiplier of 0 is raised to a floor of 0.01 instead of zeroing every value: 100 x
        // 0.01 = 1 and 1 x 0.01 = 0.01.
        Values v = new Fixture(dir, "global-value-multiplier: 0").plugin.values();
        assertEquals(1.0, v.unit(Material.DIAMOND), 1e-9);
        assertEquals(0.01, v.unit(Material.STONE), 1e-9);
    }

    @Test
    void excludedItemsHaveNoValueAndStayOutOfTheCatalog() throws Exception {
        // The lower-case 'emerald' in the blacklist still matches EMERALD. Spawn eggs, command and
        // structure blocks, admin-only items, legacy and non-item materials, and air all price at
        // -1 and stay out of the catalog. A null material also gives -1, and a stack of an
        // excluded item is worth 0 whatever its size.
        Values v = new Fixture(dir, "blacklist: [emerald]").plugin.values();
        List<Material> excluded = List.of(Material.PIG_SPAWN_EGG, Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK,
                Material.STRUCTURE_BLOCK, Material.STRUCTURE_VOID, Material.JIGSAW, Material.BARRIER, Material.LIGHT,
                Material.DEBUG_STICK, Material.KNOWLEDGE_BOOK, Material.BEDROCK, Material.REINFORCED_DEEPSLATE,
                Material.END_PORTAL_FRAME, Material.FILLED_MAP, Material.LEGACY_STONE, Material.WATER, Material.AIR,
                Material.EMERALD);
        for (Material m : excluded) {
            assertEquals(-1.0, v.unit(m), m.name());
            assertFalse(v.catalog().contains(m), m.name());
        }
        assertEquals(-1.0, v.unit(null));
        assertEquals(0.0, v.stack(new ItemStack(Material.BEDROCK, 5)));
    }

    @Test
    void wornItemsAreWorthLessDownToFivePercent() throws Exception {
        // A stack is worth its unit value times its amount, scaled by the durability left. With
        // 780 of 1561 damage it keeps 300 x (1 - 780/1561). At 1500 damage that would be about
        // 11.7, below the floor of 5% of 300, so 15 is returned. A null stack is worth 0.
        Values v = new Fixture(dir).plugin.values();
        assertEquals(300.0, v.stack(new ItemStack(Material.DIAMOND, 3)));
        assertEquals(300.0 * (1 - 780.0 / 1561), v.stack(worn(Material.DIAMOND_PICKAXE, 780)), 1e-9);
        assertEquals(15.0, v.stack(worn(Material.DIAMOND_PICKAXE, 1500)), 1e-9);
        assertEquals(0.0, v.stack(null));
    }

    /**
     * Sets the damage through the item's Damageable meta and stores the meta back on the item.
     */
    private static ItemStack worn(Material m, int damage) {
        ItemStack item = new ItemStack(m);
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(damage);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void chanceTakesTheHouseEdgeAndIsClamped() throws Exception {
        // With the default edge of 0.9: 300/900 x 0.9 = 0.3, and 300/(100 x 100) x 0.9 = 0.027.
        // 1/(900 x 64) x 0.9 is far below 0.01 and is raised to it. 5000/100 x 0.9 = 45 is capped
        // at 0.95. A target with no value, or a zero stake, gives 0 rather than the minimum.
        Values v = new Fixture(dir).plugin.values();
        assertEquals(0.3, v.chance(300, Material.DIAMOND_BLOCK, 1), 1e-9);
        assertEquals(0.027, v.chance(300, Material.DIAMOND, 100), 1e-9);
        assertEquals(0.01, v.chance(1, Material.DIAMOND_BLOCK, 64), 1e-9);
        assertEquals(0.95, v.chance(5000, Material.DIAMOND, 1), 1e-9);
        assertEquals(0.0, v.chance(300, Material.BEDROCK, 1));
        assertEquals(0.0, v.chance(0, Material.DIAMOND, 1));
    }

    @Test
    void catalogIsSortedByValueThenName() throws Exception {
        // Each neighbouring pair must rise in value, or tie on value and rise in name, so equal
        // values are ordered alphabetically. The dearest item, the netherite block, comes last.
        Values v = new Fixture(dir).plugin.values();
        List<Material> catalog = v.catalog();
        for (int i = 1; i < catalog.size(); i++) {
            Material a = catalog.get(i - 1);
            Material b = catalog.get(i);
            assertTrue(v.unit(a) < v.unit(b) || v.unit(a) == v.unit(b) && a.name().compareTo(b.name()) < 0, b.name());
        }
        assertEquals(Material.NETHERITE_BLOCK, catalog.get(catalog.size() - 1));
    }

    /* ---------------- Limiter ---------------- */

    @Test
    void limiterCountsTriesInsideTheWindow() throws Exception {
        // remaining is 0 while tries are left: after one of two tries it is 0, and after the
        // second it is the 1 second left in the window. Op, who joined as an operator, reads 0.
        // Once the window has passed, the count clears.
        Fixture f = new Fixture(dir, "attempt-limit: 2", "attempt-window-seconds: 1");
        Limiter limiter = f.plugin.limiter();
        StandInPlayer steve = f.server.join("Steve", false);
        limiter.record(steve);
        assertEquals(0, limiter.remaining(steve));
        limiter.record(steve);
        assertEquals(1, limiter.remaining(steve));
        assertEquals(0, limiter.remaining(f.server.join("Op", true)));
        // Sleeps just past the 1-second window so both recorded tries expire.
        Thread.sleep(1050);
        assertEquals(0, limiter.remaining(steve));
    }

    @Test
    void limiterIsOffWithLimitOrWindowZero() throws Exception {
        // A limit of 0 or a window of 0 switches the limiter off. The try recorded while it was
        // off is still kept, so once reloadConfig loads a limit of 1 with a 90-second window, the
        // player must wait the full 90.
        Fixture f = new Fixture(dir, "attempt-limit: 0");
        StandInPlayer steve = f.server.join("Steve", false);
        f.plugin.limiter().record(steve);
        assertEquals(0, f.plugin.limiter().remaining(steve));
        f.setConfig("attempt-limit: 1", "attempt-window-seconds: 0");
        f.plugin.reloadConfig();
        assertEquals(0, f.plugin.limiter().remaining(steve));
        f.setConfig("attempt-limit: 1", "attempt-window-seconds: 90");
        f.plugin.reloadConfig();
        assertEquals(90, f.plugin.limiter().remaining(steve));
    }

    /* ---------------- Lang ---------------- */

    @Test
    void placeholdersAreFilledByPosition() throws Exception {
        Lang lang = new Fixture(dir).plugin.lang();
        assertEquals("\u00a7aTarget: \u00a7fStone \u00a77x5", lang.tr("target.name", "Stone", 5, "surplus"));
        assertEquals("\u00a7aTarget: \u00a7fStone \u00a77x{1}", lang.tr("target.name", "Stone"));
    }

    /* ---------------- Hooks ---------------- */

    @Test
    void vaultUnlockedIsPreferredOverVault() throws Exception {
        // With both economies registered, withdrawals go to VaultUnlocked only. Taking 4 from 10
        // leaves 6 there, a second withdrawal of 7 fails against 6, and the Vault balance stays at
        // 10.
        Fixture f = new Fixture(dir);
        Bank vault = new Bank();
        Bank vault2 = new Bank();
        StandInPlayer steve = f.server.join("Steve", false);
        vault.setBalance(steve.getUniqueId(), BigDecimal.TEN);
        vault2.setBalance(steve.getUniqueId(), BigDecimal.TEN);
        f.server.register(net.milkbowl.vault.economy.Economy.class, vault, null, ServicePriority.Normal);
        f.server.register(net.milkbowl.vault2.economy.Economy.class, vault2, null, ServicePriority.Normal);
        assertTrue(f.plugin.hooks().withdraw(steve, 4));
        assertFalse(f.plugin.hooks().withdraw(steve, 7));
        assertEquals(6.0, vault2.balance(steve.getUniqueId()).doubleValue());
        assertEquals(BigDecimal.TEN, vault.balance(steve.getUniqueId()));
        assertTrue(f.server.output().contains("[Upgrader] Economy hooked: VaultUnlocked (Vault 2)"));
    }

    @Test
    void formatFallsBackToTwoDecimals() throws Exception {
        // Without an economy, amounts are formatted with two decimals. Once 'economy vault' hooks
        // one, its format adds the currency word.
        Fixture f = new Fixture(dir);
        assertEquals("1234.50", f.plugin.hooks().format(1234.5));
        f.run("economy vault");
        assertTrue(f.plugin.hooks().hasEconomy());
        assertEquals("1234.50 coins", f.plugin.hooks().format(1234.5));
    }

    @Test
    void aRefusedWithdrawalIsReported() throws Exception {
        // A min and max chance of 0 force a loss. The balance of 500 passes the check at click
        // time but is cut to 10 before the spin ends. The 300 withdrawal at settlement therefore
        // fails and is reported, and the balance stays 10.
        Fixture f = new Fixture(dir, "min-chance: 0", "max-chance: 0");
        f.run("economy vault2");
        f.stake("Steve", "DIAMOND 3");
        f.target("Steve", Material.DIAMOND);
        String out = f.run("money Steve 500", "click Steve 16", "money Steve 10", "wait 40", "money Steve");
        assertTrue(out.contains("[Steve] Could not take the money (not enough balance)."));
        assertTrue(out.contains("[Steve] balance 10.00 coins"));
    }

    /* ---------------- UpgraderGui ---------------- */

    @Test
    void lossChargeFollowsModeAndExemptions() throws Exception {
        // Each case holds config text, join options and the expected charge, or null for no
        // charge. A FIXED charge of 12.3456 shows rounded to 12.35, and 0.5 per value unit on a
        // 300 stake gives 150. A disabled charge and the upgrader.free permission each show no
        // charge, and the last case has no economy at all.
        String[][] cases = {{"loss-charge-mode: FIXED\nloss-charge-fixed: 12.3456", "", "12.35 coins"},
                {"money-per-value: 0.5", "", "150.00 coins"}, {"loss-charge-enabled: false", "", null},
                {"", " +upgrader.free", null}, {"", "", null}};
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own subfolder so its config does not mix with earlier cases.
            Fixture f = new Fixture(dir.resolve("c" + i), cases[i][0]);
            // Every case except the last hooks the 'vault' economy.
            if (i < cases.length - 1) f.run("economy vault");
            f.stake("Steve" + cases[i][1], "DIAMOND 3");
            f.target("Steve", Material.DIAMOND);
            String out = f.run("look Steve");
            assertEquals(cases[i][2] != null, out.contains("Also taken from your balance: " + cases[i][2]), cases[i][0]);
            // The second check makes sure no charge line appears at all where none is expected.
            assertEquals(cases[i][2] != null, out.contains("Also taken"), cases[i][0]);
        }
    }

    @Test
    void lockedSlotsRefuseClicksDragsAndCollects() throws Exception {
        // Two diamonds are picked up from 54. Double-click collecting at 54 and at input 10 must
        // not gather the staked diamonds. Clicking filler slot 0 and dragging over 11 and 12
        // change nothing, so the cursor still holds exactly two.
        Fixture f = new Fixture(dir);
        f.stake("Steve", "DIAMOND 3");
        f.run("give Steve DIAMOND 2", "give Steve EMERALD 4", "click Steve 54", "click Steve 54 double", "click Steve 10 double",
                "click Steve 0", "drag Steve 11 12");
        assertTrue(f.run("look Steve").contains("cursor: DIAMOND x2"));
        // After the two diamonds go back and the emeralds are shift-clicked, the panes, the input
        // of three diamonds and both stacks stay where they were.
        String out = f.run("click Steve 54", "click Steve 55 shift_left", "look Steve");
        assertTrue(out.contains("   0: GRAY_STAINED_GLASS_PANE x1") && out.contains("  11: GRAY_STAINED_GLASS_PANE x1"));
        assertTrue(out.contains("  10: DIAMOND x3") && out.contains("cursor: empty"));
        assertTrue(out.contains("  54: DIAMOND x2") && out.contains("  55: EMERALD x4"));
    }

    @Test
    void inputStaysWhileSwitchingScreens() throws Exception {
        // Opening the catalog, going to page 2, clicking Back and then choosing a target each
        // redraw the screen, and the stake in slot 10 must survive every change.
        Fixture f = new Fixture(dir);
        f.stake("Steve", "DIAMOND 3");
        f.run("click Steve 13", "click Steve 53", "click Steve 49");
        assertTrue(f.run("look Steve").contains("  10: DIAMOND x3"));
        f.target("Steve", Material.STONE);
        assertTrue(f.run("look Steve").contains("  10: DIAMOND x3"));
    }

    @Test
    void targetCountIsClampedAgainWhenTheCapShrinks() throws Exception {
        // Two shift-left clicks raise the amount to 21. After a reload drops the cap to 5, the
        // next redraw clamps the stored amount to 5.
        Fixture f = new Fixture(dir);
        f.run("join Steve", "chat Steve /up", "click Steve 14 shift_left", "click Steve 14 shift_left");
        f.setConfig("max-target-count: 5");
        f.plugin.reloadConfig();
        f.target("Steve", Material.STONE);
        assertTrue(f.run("look Steve").contains("\"Target: Stone x5\""));
    }

    @Test
    void aSpinSettlesOnceWhenThePlayerQuits() throws Exception {
        // Quitting three ticks into a spin settles it right away. The 40 ticks waited afterwards
        // let the scheduled finish run, and it must not settle the spin again, so exactly one
        // SUCCESS line appears.
        Fixture f = new Fixture(dir, "min-chance: 1");
        f.stake("Steve", "DIAMOND 3");
        f.target("Steve", Material.DIAMOND);
        String out = f.run("click Steve 16", "wait 3", "quit Steve", "wait 40");
        assertEquals(1, count(out, "SUCCESS"));
    }

    @Test
    void aLargeRewardIsSplitIntoStacksAndOverflowDrops() throws Exception {
        // Starting from an amount of 1, ten shift-left clicks reach the cap of 100. STONE 2240 is
        // 35 stacks of 64, which leaves one free slot. The 100 diamonds split into 64 in that slot
        // and 36 dropped at the player.
        Fixture f = new Fixture(dir, "min-chance: 1", "max-target-count: 100");
        f.stake("Steve", "DIAMOND_BLOCK");
        f.target("Steve", Material.DIAMOND);
        for (int i = 0; i < 10; i++) f.run("click Steve 14 shift_left");
        String out = f.run("give Steve STONE 2240", "click Steve 16", "wait 40", "look Steve");
        assertTrue(out.contains("[Steve] SUCCESS! You received Diamond x100"));
        assertTrue(out.contains("  53: DIAMOND x64") && out.contains("[Steve] dropped DIAMOND x36"));
    }
}
