// Start of the stand-in server: loads every jar in ./plugins, then plays the console and the players
// from the lines on standard input (see the README for the lines it takes).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.ServicePriority;

public final class Console {
    private final StandInServer server;
    private final Bank bank = new Bank();

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File plugins = new File("plugins");
        StandInServer server = new StandInServer(plugins, System.out);
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            server.load(jars);
        }
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.run(line)) break;
        }
        console.stop();
    }

    /** Handles one line, then runs one tick; false after "stop". */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return true;
        if (w[0].equals("stop")) return false;
        try {
            handle(w, line.stripLeading());
        } catch (RuntimeException e) {
            server.print("[server] " + e.getMessage());
        }
        // Time moves only here, one tick after each input line and none while waiting for input,
        // unlike a server, which ticks on its own clock about twenty times a second.
        server.getScheduler().tick();
        return true;
    }

    /** Disables the plug-ins, then shows each player still online. */
    public void stop() {
        server.stop();
        for (StandInPlayer p : server.getOnlinePlayers()) look(p);
    }

    private void handle(String[] w, String line) {
        switch (w[0]) {
            case "join" -> {
                StandInPlayer p = server.join(w[1], w.length > 2 && w[2].equals("op"));
                for (int i = 2; i < w.length; i++) {
                    if (w[i].startsWith("+") || w[i].startsWith("-")) p.setPermission(w[i].substring(1), w[i].startsWith("+"));
                }
            }
            case "chat" -> server.chat(player(w[1]), rest(line));
            case "give" -> {
                Material m = Material.matchMaterial(w[2]);
                if (m == null) throw new IllegalArgumentException("unknown material " + w[2]);
                ItemStack item = new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (w.length > 4 && item.getItemMeta() instanceof Damageable d) {
                    d.setDamage(Integer.parseInt(w[4]));
                    item.setItemMeta(d);
                }
                player(w[1]).give(item);
            }
            case "click" -> player(w[1]).click(Integer.parseInt(w[2]), w.length > 3 ? click(w[3]) : ClickType.LEFT);
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 2; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
                player(w[1]).drag(slots);
            }
            case "close" -> player(w[1]).closeInventory();
            case "quit" -> player(w[1]).quit();
            case "look" -> look(player(w[1]));
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.console() : player(w[1]);
                server.print("[" + (w[1].equals("console") ? "console" : w[1]) + "] tab: " + server.tabComplete(sender, rest(line)));
            }
            case "wait" -> {
                // With the tick that run adds after every line, wait N advances N ticks in all;
                // wait 20 runs 19 ticks here, then run adds the twentieth.
                for (int i = 1; i < Integer.parseInt(w[1]); i++) server.getScheduler().tick();
            }
            case "economy" -> {
                if (w[1].equals("vault2")) {
                    server.register(net.milkbowl.vault2.economy.Economy.class, bank, null, ServicePriority.Normal);
                } else {
                    server.register(net.milkbowl.vault.economy.Economy.class, bank, null, ServicePriority.Normal);
                }
                server.print("[server] economy registered: " + w[1]);
            }
            case "money" -> {
                StandInPlayer p = player(w[1]);
                if (w.length > 2) bank.setBalance(p.getUniqueId(), new BigDecimal(w[2]));
                server.print("[" + p.getName() + "] balance " + bank.format(bank.balance(p.getUniqueId())));
            }
            default -> server.consoleCommand(line);
        }
    }

    /** What follows the first two words, trailing spaces kept (a partial command may end in one). */
    private static String rest(String line) {
        return line.replaceFirst("^\\S+\\s+\\S+\\s?", "");
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private static ClickType click(String name) {
        return name.equals("double") ? ClickType.DOUBLE_CLICK : ClickType.valueOf(name.toUpperCase(Locale.ROOT));
    }

    /** The open screen, the cursor and the player's own items, by the raw slots that click takes. */
    private void look(StandInPlayer p) {
        String tag = "[" + p.getName() + "] ";
        InventoryView view = p.getOpenInventory();
        int top = view.getTopInventory().getSize();
        boolean screen = view.getTopInventory().getHolder() != p;
        server.print(tag + (screen ? "screen: " + StandInServer.strip(view.getTitle()) + " (" + top + " slots)" : "no screen open"));
        for (int raw = 0; raw < top + 36; raw++) {
            if (raw == top) server.print(tag + "cursor: " + describe(p.getCursor()));
            if (raw == top) server.print(tag + "inventory:");
            if ((screen || raw >= top) && view.getItem(raw) != null) server.print(tag + "  " + raw + ": " + describe(view.getItem(raw)));
        }
    }

    private static String describe(ItemStack item) {
        return item == null ? "empty" : item + String.valueOf(item.getItemMeta());
    }
}
