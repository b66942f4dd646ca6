/*
 * Bukkit plugin entry point that builds the shared services and exposes them through accessors,
 * then opens an upgrade screen for players who run "up". The command can arrive three ways: a
 * player's chat command, a console command, or the server's normal executor. All three end in
 * handle, which either reloads configuration for admins or opens the gui for permitted players.
 * onEnable must finish building every service before any command can reach handle.
 */
package net.ralmetix.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpgraderPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private Values values;
    private Limiter limiter;
    private Hooks hooks;
    private Lang lang;
    private UpgraderGui gui;

    @Override
    public void onEnable() {
        // Writes the bundled config if none exists, so that Values.reload, which reads getConfig,
        // finds the configured keys.
        saveDefaultConfig();
        lang = new Lang(this);
        lang.reload();
        hooks = new Hooks(this);
        hooks.setup();
        values = new Values(this);
        values.reload();
        limiter = new Limiter(this);
        gui = new UpgraderGui(this);
        // The gui listens for its screens; the plugin itself catches "/up" before other plugins.
        getServer().getPluginManager().registerEvents(gui, this);
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("up").setExecutor(this);
        getCommand("up").setTabCompleter(this);
    }

    @Override
    public void onDisable() {
        // gui stays null if onEnable failed before creating it, so shutdown is skipped then.
        if (gui != null) gui.shutdown();
    }

    public Values values() {
        return values;
    }

    public Limiter limiter() {
        return limiter;
    }

    public Hooks hooks() {
        return hooks;
    }

    public Lang lang() {
        return lang;
    }

    // Intercepts "/up" before other plugins can claim the command.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        String lower = message.toLowerCase(Locale.ROOT);
        // The trailing space in "/up " keeps commands such as "/upgrade" from matching, while "/UP
        // reload" matches case-insensitively.
        if (!lower.equals("/up") && !lower.startsWith("/up ")) return;
        event.setCancelled(true);
        // Cuts from the original message rather than the lowered one, so arguments keep their
        // case: "/UP Reload" gives ["Reload"], which handle still accepts through
        // equalsIgnoreCase.
        String trimmed = message.substring(3).trim();
        // Splitting an empty string would yield one empty argument, so no arguments produce an
        // empty array instead.
        String[] args = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        handle(event.getPlayer(), args);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Console commands carry no leading slash, so the prefix here is two characters and the
        // cut below starts at index 2.
        String command = event.getCommand().trim();
        String lower = command.toLowerCase(Locale.ROOT);
        if (!lower.equals("up") && !lower.startsWith("up ")) return;
        event.setCancelled(true);
        String trimmed = command.substring(2).trim();
        String[] args = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        handle(event.getSender(), args);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // handle always returns true, so the server never prints the command's usage text.
        return handle(sender, args);
    }

    private boolean handle(CommandSender sender, String[] args) {
        // Reload is checked before the player check, so the console can run it.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("upgrader.admin")) {
                sender.sendMessage(lang.tr("cmd.noperm.admin"));
                return true;
            }
            // The config file is re-read first, so the reloads after it see the new values;
            // Values.reload reads getConfig directly.
            reloadConfig();
            lang.reload();
            hooks.setup();
            values.reload();
            sender.sendMessage(lang.tr("cmd.reloaded"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.tr("cmd.playeronly"));
            return true;
        }
        if (!player.hasPermission("upgrader.use")) {
            player.sendMessage(lang.tr("cmd.noperm.use"));
            return true;
        }
        gui.open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests "reload" only for the first argument and only to senders with admin permission.
        if (args.length == 1 && sender.hasPermission("upgrader.admin")) return List.of("reload");
        return Collections.emptyList();
    }
}
