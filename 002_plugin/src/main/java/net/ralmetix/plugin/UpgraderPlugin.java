/*
 * Plugin entry point that builds the value table, the attempt limiter and the GUI, then handles
 * the "up" command. The command reloads the config for admins, or opens the GUI for a player who
 * has the use permission. Tab completion offers only the reload argument.
 */
package net.ralmetix.plugin;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpgraderPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    private Values values;
    private Limiter limiter;
    private UpgraderGui gui;

    @Override
    public void onEnable() {
        // Runs before Values.reload reads getConfig, so a first start writes and uses the default
        // config.yml rather than reading an empty one.
        saveDefaultConfig();
        values = new Values(this);
        // Values starts with hard-coded fallback limits; reload replaces them with config values
        // before anything prices an item.
        values.reload();
        limiter = new Limiter(this);
        gui = new UpgraderGui(this);
        // Registering the GUI as a listener lets its event handlers run for this plugin.
        getServer().getPluginManager().registerEvents(gui, this);
        getCommand("up").setExecutor(this);
        getCommand("up").setTabCompleter(this);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable got as far as creating the
        // GUI.
        if (gui != null) gui.shutdown();
    }

    public Values values() {
        return values;
    }

    public Limiter limiter() {
        return limiter;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload is checked before the Player test, so the console can reload the config too.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("upgrader.admin")) {
                sender.sendMessage("§cУ тебя нет прав на эту команду.");
                return true;
            }
            // reloadConfig re-reads the file, then values.reload rebuilds overrides, blacklist and
            // chance limits from it; Limiter reads the config on each call, so it needs no reload.
            reloadConfig();
            values.reload();
            sender.sendMessage("§aКонфиг Upgrader перезагружен.");
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Эту команду может использовать только игрок.");
            return true;
        }
        if (!player.hasPermission("upgrader.use")) {
            player.sendMessage("§cУ тебя нет прав пользоваться апгрейдером.");
            return true;
        }
        gui.open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, and only for admins.
        if (args.length == 1 && sender.hasPermission("upgrader.admin")) {
            return List.of("reload");
        }
        return Collections.emptyList();
    }
}
