/*
 * Drives the Upgrader plug-in end to end, one test per player-facing feature, by feeding console
 * lines to an in-process server. Each test builds a Fixture over a fresh temporary plugins folder,
 * optionally writing config lines first. It then uses run to replay joins, chat, clicks and waits,
 * and checks the text printed meanwhile. On the 27-slot main screen, slot 10 is the input, 13 the
 * target button, 14 the amount, 16 the upgrade button and 22 the value display. Slots from 54 up
 * address the player's hotbar below the screen.
 */
package net.ralmetix.plugin;

import static net.ralmetix.plugin.Fixture.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** One test for each feature of the plug-in, through the stand-in server. */
class FeaturesTest {
    /**
     * JUnit gives each test its own empty folder, so a config written in one test never reaches
     * another. Fixture uses it as the plugins folder, which is why the config sits at
     * Upgrader/config.yml.
     */
    @TempDir
    Path dir;

    /**
     * With no config lines, the plug-in must copy its bundled config.yml verbatim into its data
     * folder. Steve's spin is still running when stop is called, since nothing waits. Stop must
     * settle it exactly once, so his SUCCESS and FAILED lines add up to one. Alex staked but never
     * spun, so stopping closes his screen and his diamonds show again in his own inventory.
     */
    @Test
    void enableWritesConfigAndStopSettlesSpinsAndClosesScreens() throws Exception {
        Fixture f = new Fixture(dir);
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(dir.resolve("Upgrader/config.yml")));
        f.stake("Steve", "DIAMOND 3");
        f.target("Steve", Material.DIAMOND);
        f.stake("Alex", "DIAMOND 2");
        f.run("click Steve 16");
        String out = f.stop();
        assertEquals(1, count(out, "[Steve] SUCCESS") + count(out, "[Steve] FAILED"));
        assertTrue(out.contains("[Alex] no screen open"));
        assertTrue(out.contains("[Alex]   32: DIAMOND x2"));
    }

    /**
     * Alex joins with '-upgrader.use', so his /up only prints the refusal and opens no screen. The
     * bare console line 'up' is refused because the sender is not a player.
     */
    @Test
    void upOpensTheScreenOnlyForPlayersWithUse() throws Exception {
        String out = new Fixture(dir).run("join Steve", "join Alex -upgrader.use", "chat Steve /up", "look Steve",
                "chat Alex /up", "look Alex", "up");
        assertTrue(out.contains("[Steve] screen: Item Upgrader (27 slots)"));
        assertTrue(out.contains("[Alex] You don't have permission to use the upgrader."));
        assertTrue(out.contains("[Alex] no screen open"));
        assertTrue(out.contains("[console] Only players can use this command."));
    }

    /**
     * Config lines written after start take effect only on reload. Steve lacks admin rights and is
     * refused. Op and the console both get the reply in Russian, so the language is re-read before
     * the reply is built. The STONE override of 7 replaces stone's value.
     */
    @Test
    void reloadRereadsTheConfigForAdminsAndTheConsole() throws Exception {
        Fixture f = new Fixture(dir);
        f.setConfig("language: ru", "value-overrides: {STONE: 7}");
        String out = f.run("join Steve", "join Op op", "chat Steve /up reload", "chat Op /up reload", "up reload");
        assertTrue(out.contains("[Steve] You don't have permission for this command."));
        assertTrue(out.contains("[Op] Конфиг Up Items Plugin перезагружен."));
        assertTrue(out.contains("[console] Конфиг Up Items Plugin перезагружен."));
        assertEquals(7.0, f.plugin.values().unit(Material.STONE));
    }

    /**
     * The trailing space in '/up ' asks for completions of the first argument. Only senders
     * allowed to reload, the op and the console, are offered 'reload'.
     */
    @Test
    void tabCompletionOffersReloadToAdminsOnly() throws Exception {
        String out = new Fixture(dir).run("join Steve", "join Op op", "tab Steve /up ", "tab Op /up ", "tab console up ");
        assertTrue(out.contains("[Steve] tab: []"));
        assertTrue(out.contains("[Op] tab: [reload]"));
        assertTrue(out.contains("[console] tab: [reload]"));
    }

    /**
     * This listener is registered after the plug-in's own, so it records whether the plug-in
     * already cancelled each command event. '/UP   reload', in capitals with extra spaces, is
     * handled once and seen cancelled (true). '/upgrade' passes through uncancelled (false) to the
     * server's unknown-command reply, so only the exact label matches, not a prefix. The console
     * line raises no player command event, which is why just two flags are recorded.
     */
    @Test
    void upIsCaughtFirstInAnyCase() throws Exception {
        Fixture f = new Fixture(dir);
        List<Boolean> seenCancelled = new ArrayList<>();
        f.server.registerEvents(new Listener() {
            @EventHandler
            public void on(PlayerCommandPreprocessEvent e) {
                seenCancelled.add(e.isCancelled());
            }
        }, f.plugin);
        String out = f.run("join Op op", "chat Op /UP   reload", "UP reload", "chat Op /upgrade");
        assertEquals(1, count(out, "[Op] Up Items Plugin config reloaded."));
        assertEquals(1, count(out, "[console] Up Items Plugin config reloaded."));
        assertEquals(List.of(true, false), seenCancelled);
        assertTrue(out.contains("[Op] Unknown command."));
    }

    /**
     * Each player puts an item into input slot 10 a different way. Alex clicks 54 to pick it up
     * and clicks 10 to drop it; Ben and Cid drag onto 10. Three diamonds are 3 x 100 = 300. A
     * pickaxe worth 300 with 780 of 1561 damage is 300 x (1 - 780/1561), about 150.1, shown as
     * 150. At full damage it falls to the 5% floor, 15.0. Bedrock has no value, so it cannot be
     * upgraded. Steve has no target yet, so he also sees the prompt to choose one.
     */
    @Test
    void inputSlotShowsValueByClickDragAndShiftClick() throws Exception {
        Fixture f = new Fixture(dir);
        f.stake("Steve", "DIAMOND 3");
        f.run("join Alex", "give Alex DIAMOND_PICKAXE 1 780", "chat Alex /up", "click Alex 54", "click Alex 10");
        f.run("join Ben", "give Ben BEDROCK", "chat Ben /up", "click Ben 54", "drag Ben 10");
        f.run("join Cid", "give Cid DIAMOND_PICKAXE 1 1561", "chat Cid /up", "click Cid 54", "drag Cid 10");
        String out = f.run("look Steve", "look Alex", "look Ben", "look Cid");
        assertTrue(out.contains("[Steve]   22: COMPASS x1 \"Your value: 300\" [Choose the item you want]"));
        assertTrue(out.contains("[Alex]   22: COMPASS x1 \"Your value: 150\""));
        assertTrue(out.contains("[Ben]   22: COMPASS x1 \"This item cannot be upgraded\""));
        assertTrue(out.contains("[Cid]   22: COMPASS x1 \"Your value: 15.0\""));
    }

    /**
     * Slot 13 opens the catalog, which shows 45 items per page in slots 0 to 44. The paper in 48
     * carries the item count, 49 is Back, and the arrows in 45 and 53 are Previous and Next. Page
     * 1 has no Previous arrow, and page 2 starts with catalog index 45 in slot 0. Once a target is
     * chosen, main-screen slot 13 shows it with its value, 900 for a diamond block.
     */
    @Test
    void catalogPagesAndChoosesTheTarget() throws Exception {
        Fixture f = new Fixture(dir);
        List<Material> catalog = f.plugin.values().catalog();
        String out = f.run("join Steve", "chat Steve /up", "click Steve 13", "look Steve");
        assertTrue(out.contains("screen: Catalog · page 1/3 (54 slots)"));
        assertTrue(out.contains("  44: " + catalog.get(44) + " x1"));
        assertTrue(out.contains("  48: PAPER x1 \"Items: " + catalog.size() + "\""));
        assertFalse(out.contains("  45: ARROW"));
        out = f.run("click Steve 53", "look Steve");
        assertTrue(out.contains("page 2/3") && out.contains("   0: " + catalog.get(45) + " x1"));
        assertTrue(out.contains("  45: ARROW x1 \"Previous\"") && out.contains("  53: ARROW x1 \"Next\""));
        assertTrue(f.run("click Steve 45", "look Steve").contains("page 1/3"));
        assertTrue(f.run("click Steve 49", "look Steve").contains("screen: Item Upgrader"));
        f.target("Steve", Material.DIAMOND_BLOCK);
        assertTrue(f.run("look Steve").contains("  13: DIAMOND_BLOCK x1 \"Target: Diamond Block x1\" [Value: 900 |"));
    }

    /**
     * Slot 50 on the catalog closes the screen so the player can type, and meanwhile Steve's
     * staked diamonds are listed in his own inventory. The next chat line is taken as the query:
     * 'oak log' matches both oak log items. That line is swallowed rather than broadcast, so Alex
     * sees no '<Steve>' line. Typing 'отмена' cancels the search and returns to the main screen.
     */
    @Test
    void searchTakesTheNextChatLine() throws Exception {
        Fixture f = new Fixture(dir);
        f.stake("Steve", "DIAMOND 3");
        String out = f.run("join Alex", "click Steve 13", "click Steve 50", "look Steve");
        assertTrue(out.contains("[Steve] Type an item name in chat"));
        assertTrue(out.contains("[Steve]   32: DIAMOND x3"));
        out = f.run("chat Steve oak log", "look Steve");
        assertTrue(out.contains("   0: OAK_LOG x1") && out.contains("   1: STRIPPED_OAK_LOG x1"));
        assertTrue(out.contains("  48: PAPER x1 \"Items: 2 (search: oak log)\""));
        assertFalse(out.contains("oak log\n") || out.contains("<Steve>"));
        assertTrue(f.run("click Steve 50", "chat Steve отмена", "look Steve").contains("screen: Item Upgrader"));
    }

    /**
     * With a cap of 20, the amount on slot 14 starts at 1. Left adds 1, giving 2. Right subtracts
     * 1, giving 1, and a second right stays at the floor of 1. Shift-left adds 10, giving 11, then
     * 21 clipped to 20. Shift-right subtracts 10, giving 10, then 0 raised back to 1.
     */
    @Test
    void amountStepsStayWithinTheCap() throws Exception {
        Fixture f = new Fixture(dir, "max-target-count: 20");
        f.run("join Steve", "chat Steve /up");
        String[][] steps = {{"left", "2"}, {"right", "1"}, {"right", "1"}, {"shift_left", "11"}, {"shift_left", "20"},
                {"shift_right", "10"}, {"shift_right", "1"}};
        for (String[] step : steps) {
            assertTrue(f.run("click Steve 14 " + step[0], "look Steve").contains("\"Amount: " + step[1] + "\""), step[0]);
        }
    }

    /**
     * Checks run in this order: target chosen, input present, input has value, target obtainable,
     * then the other plug-ins' veto. Each refusal leaves the stake in place. min-chance 1 forces a
     * win, and attempt-limit 0 turns the cooldown off so repeated clicks are allowed.
     */
    @Test
    void upgradeChecksThenWinsOrLoses() throws Exception {
        Fixture f = new Fixture(dir, "min-chance: 1", "attempt-limit: 0");
        // A one-element array lets the anonymous listener read a flag the test flips later, since
        // a captured local cannot be reassigned.
        boolean[] veto = {true};
        f.server.registerEvents(new Listener() {
            @EventHandler
            public void on(UpgradeEvent e) {
                e.setCancelled(veto[0]);
            }
        }, f.plugin);
        f.run("join Steve", "chat Steve /up");
        assertTrue(f.run("click Steve 16").contains("Choose the item you want first."));
        f.target("Steve", Material.DIAMOND);
        assertTrue(f.run("click Steve 16").contains("Put an item in the left slot."));
        f.run("give Steve BEDROCK", "click Steve 54 shift_left");
        assertTrue(f.run("click Steve 16").contains("This item cannot be upgraded."));
        // Shift-clicking slot 10 sends the bedrock back to hotbar 54, so the new diamond block
        // lands in 55 and is shifted into the input from there.
        f.run("click Steve 10 shift_left", "give Steve DIAMOND_BLOCK", "click Steve 55 shift_left");
        // The blacklist only takes effect after 'up reload'. It then refuses the target before the
        // veto is consulted.
        f.setConfig("min-chance: 1", "attempt-limit: 0", "blacklist: [DIAMOND]");
        assertTrue(f.run("up reload", "click Steve 16").contains("This item cannot be obtained."));
        f.setConfig("min-chance: 1", "attempt-limit: 0");
        String out = f.run("up reload", "click Steve 16", "look Steve");
        assertTrue(out.contains("The upgrade was cancelled by another plugin.") && out.contains("  10: DIAMOND_BLOCK x1"));
        veto[0] = false;
        // 'wait 40' lets the spin finish over ticks. The reward appears in 55, the slot the
        // diamond block came from, and the stake is used up.
        out = f.run("click Steve 16", "wait 40", "look Steve");
        assertTrue(out.contains("[Steve] SUCCESS! You received Diamond x1") && out.contains("[Steve] sound ENTITY_PLAYER_LEVELUP"));
        assertTrue(out.contains("  55: DIAMOND x1") && !out.contains("  10: DIAMOND_BLOCK"));
        // A min and max chance of 0 force a loss. The new block lands in 56 because 54 and 55 are
        // taken, and after the loss no diamond block remains anywhere.
        f.setConfig("min-chance: 0", "max-chance: 0", "attempt-limit: 0");
        f.run("up reload", "give Steve DIAMOND_BLOCK", "click Steve 56 shift_left");
        out = f.run("click Steve 16", "wait 40", "look Steve");
        assertTrue(out.contains("[Steve] FAILED. The item was destroyed.") && out.contains("[Steve] sound ENTITY_VILLAGER_NO"));
        assertFalse(out.contains("DIAMOND_BLOCK"));
    }

    /**
     * With a limit of one try, each player spins once and then shifts the reward back into the
     * input, so a second click is a real attempt. Steve then sees the orange cooldown pane on slot
     * 16 and a Cooldown message. Bob, who joined with upgrader.bypass, sees neither.
     */
    @Test
    void attemptLimitShowsTheCooldownExceptForBypass() throws Exception {
        Fixture f = new Fixture(dir, "attempt-limit: 1", "min-chance: 1");
        for (String who : new String[] {"Steve", "Bob +upgrader.bypass"}) {
            String name = who.split(" ")[0];
            f.stake(who, "DIAMOND 2");
            f.target(name, Material.DIAMOND);
            f.run("click " + name + " 16", "wait 40", "click " + name + " 54 shift_left");
            String out = f.run("look " + name, "click " + name + " 16");
            assertEquals(name.equals("Steve"), out.contains("  16: ORANGE_STAINED_GLASS_PANE x1 \"COOLDOWN "), name);
            assertEquals(name.equals("Steve"), out.contains("[" + name + "] Cooldown: "), name);
        }
    }

    /**
     * Runs once for each economy API, 'vault' and 'vault2'. The loss is forced, and the charge
     * equals the stake value, 3 x 100 = 300. With a balance of 100, the click is refused before
     * any spin and the diamonds stay in slot 10. With 500, the loss takes 300 and leaves 200.
     */
    @ParameterizedTest
    @ValueSource(strings = {"vault", "vault2"})
    void lossTakesMoneyThroughEitherEconomy(String api) throws Exception {
        Fixture f = new Fixture(dir, "min-chance: 0", "max-chance: 0", "attempt-limit: 0");
        f.run("economy " + api);
        f.stake("Steve", "DIAMOND 3");
        f.target("Steve", Material.DIAMOND);
        String out = f.run("money Steve 100", "look Steve", "click Steve 16", "look Steve");
        assertTrue(out.contains("Also taken from your balance: 300.00 coins]"));
        assertTrue(out.contains("[Steve] To take the risk you need at least 300.00 coins on your balance"));
        assertTrue(out.contains("  10: DIAMOND x3"));
        out = f.run("money Steve 500", "click Steve 16", "wait 40", "money Steve");
        assertTrue(out.contains("[Steve] FAILED.") && out.contains("[Steve] Taken from your balance: 300.00 coins"));
        assertTrue(out.contains("[Steve] balance 200.00 coins"));
    }

    /**
     * Stakes come back on close, also after visiting the catalog. STONE 2304 is 36 stacks of 64,
     * which fills the inventory, so on close the diamonds cannot fit and are dropped instead. Alex
     * quits mid-spin and still gets his SUCCESS, settled at once. Ben quits while a search waits
     * for chat. After he rejoins, his chat line is an ordinary message that Steve sees, so the
     * pending search did not outlive the quit.
     */
    @Test
    void itemsAreNeverLost() throws Exception {
        Fixture f = new Fixture(dir, "min-chance: 1");
        f.stake("Steve", "DIAMOND 3");
        assertTrue(f.run("close Steve", "look Steve").contains("[Steve]   32: DIAMOND x3"));
        f.run("chat Steve /up", "click Steve 54 shift_left", "click Steve 13");
        assertTrue(f.run("close Steve", "look Steve").contains("[Steve]   32: DIAMOND x3"));
        f.run("chat Steve /up", "click Steve 54 shift_left", "give Steve STONE 2304");
        assertTrue(f.run("close Steve").contains("[Steve] dropped DIAMOND x3"));
        f.stake("Alex", "DIAMOND 3");
        f.target("Alex", Material.DIAMOND);
        assertTrue(f.run("click Alex 16", "quit Alex").contains("[Alex] SUCCESS!"));
        f.run("join Ben", "chat Ben /up", "click Ben 13", "click Ben 50", "quit Ben", "join Ben");
        assertTrue(f.run("chat Ben hello").contains("[Steve] <Ben> hello"));
    }

    /**
     * The language value is matched loosely. Case is ignored, the quoted ' ru_RU ' with spaces is
     * accepted, and 'russian' also counts, while en and de keep the English texts. The reload
     * reply shows which set is in use, and tr returns an unknown key unchanged.
     */
    @Test
    void languageSettingPicksTheTexts() throws Exception {
        Fixture f = new Fixture(dir);
        Map<String, Boolean> russian = Map.of("ru", true, "RU", true, "' ru_RU '", true, "russian", true, "en", false, "de", false);
        for (Map.Entry<String, Boolean> e : russian.entrySet()) {
            f.setConfig("language: " + e.getKey());
            assertEquals(e.getValue(), f.run("up reload").contains("Конфиг"), e.getKey());
        }
        assertEquals("no.such.key", f.plugin.lang().tr("no.such.key"));
    }

    /**
     * Unknown names in value-overrides and blacklist are warned about and skipped. The multiplier
     * doubles DIAMOND's override of 50 to 100. DIAMOND_BLOCK keeps its default 900, doubled to
     * 1800, so the override does not carry into the block. The chances work out as follows:
     * 100/100 x 0.5 = 0.5; 10/100 x 0.5 = 0.05, raised to the minimum of 0.2; and 1000/100 x 0.5 =
     * 5, lowered to the maximum of 0.6.
     */
    @Test
    void valuesFollowTheConfig() throws Exception {
        Fixture f = new Fixture(dir, "value-overrides: {DIAMOND: 50, bogus: 3}", "blacklist: [STONE, nope]",
                "global-value-multiplier: 2", "house-edge: 0.5", "min-chance: 0.2", "max-chance: 0.6");
        Values v = f.plugin.values();
        List<String> out = f.server.output();
        assertTrue(out.contains("[Upgrader] WARNING: value-overrides: unknown item bogus"));
        assertTrue(out.contains("[Upgrader] WARNING: blacklist: unknown item nope"));
        assertEquals(100.0, v.unit(Material.DIAMOND));
        assertEquals(1800.0, v.unit(Material.DIAMOND_BLOCK));
        assertEquals(-1.0, v.unit(Material.STONE));
        assertEquals(0.5, v.chance(100, Material.DIAMOND, 1));
        assertEquals(0.2, v.chance(10, Material.DIAMOND, 1));
        assertEquals(0.6, v.chance(1000, Material.DIAMOND, 1));
    }
}
