// Stand-in of a Minecraft server: loads plug-ins from plugin.yml, runs their events, commands,
// permissions, services and scheduler, and keeps every line it shows (messages, sounds, drops, logs).
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, World {
    private final File pluginsDir;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final Scheduler scheduler = new Scheduler(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + strip(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private int joined;

    private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    /** Plug-in data folders go in pluginsDir; every shown line is printed to out (if any) and kept. */
    public StandInServer(File pluginsDir, PrintStream out) {
        this.pluginsDir = pluginsDir;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static String strip(String text) {
        // Removes the section sign and any character after it; ChatColor.stripColor removes it
        // only before a colour or format code character.
        return text.replaceAll("\u00a7.", "");
    }

    public void print(String line) {
        output.add(line);
        if (out != null) out.println(line);
    }

    /** Every line shown so far. */
    public List<String> output() {
        return output;
    }

    void fail(String what, Throwable e) {
        print("[server] error in " + what + ": " + e);
        e.printStackTrace();
    }

    public CommandSender console() {
        return console;
    }

    /* ---------------- plug-ins ---------------- */

    /**
     * Loads plug-in jars (or class folders) through one class loader, so each can use the others'
     * classes, then enables them in order.
     */
    public List<JavaPlugin> load(File... sources) throws Exception {
        URL[] urls = new URL[sources.length];
        URL[] roots = new URL[sources.length];
        for (int i = 0; i < sources.length; i++) {
            urls[i] = sources[i].getAbsoluteFile().toURI().toURL();
            roots[i] = sources[i].isDirectory() ? urls[i] : new URL("jar:" + urls[i] + "!/");
        }
        // All sources share one class loader and nothing is ordered by depend or softdepend:
        // plug-ins enable in argument order, where Bukkit gives each its own loader and sorts by
        // dependencies.
        URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        List<JavaPlugin> loaded = new ArrayList<>();
        for (URL root : roots) {
            Map<String, Object> yml;
            try (InputStream in = new URL(root, "plugin.yml").openStream()) {
                yml = new Yaml().load(in);
            }
            String name = String.valueOf(yml.get("name"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(pluginsDir, name), root, logger(name));
            if (yml.get("commands") instanceof Map<?, ?> cmds) {
                cmds.forEach((k, v) -> {
                    Object usage = v instanceof Map<?, ?> m ? m.get("usage") : null;
                    // Only usage is read: the aliases, descriptions and command permissions that
                    // Bukkit registers from plugin.yml are ignored.
                    commands.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                            new PluginCommand(usage == null ? "/" + k : usage.toString(), plugin));
                });
            }
            if (yml.get("permissions") instanceof Map<?, ?> perms) {
                perms.forEach((k, v) -> {
                    Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
                    if (def != null) permissionDefaults.put(String.valueOf(k), def.toString().toLowerCase(Locale.ROOT));
                });
            }
            loaded.add(plugin);
        }
        for (JavaPlugin plugin : loaded) {
            print("[server] Enabling " + plugin.getName());
            try {
                plugin.onEnable();
                plugins.add(plugin);
            } catch (Throwable e) {
                fail("enabling " + plugin.getName(), e);
            }
        }
        return loaded;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Disables every plug-in, last enabled first, as on shutdown; their listeners go after onDisable. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            print("[server] Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                fail("disabling " + plugin.getName(), e);
            }
            // Only listeners go: the plug-in's scheduled tasks and registered services stay, where
            // Bukkit's disabling cancels and unregisters them.
            handlers.removeIf(h -> h.plugin() == plugin);
        }
        plugins.clear();
    }

    /* ---------------- permissions ---------------- */

    /** A plugin.yml default (true, false, op, not op); an undeclared permission is for ops. */
    boolean permissionDefault(String permission, boolean op) {
        // Unknown default values fall to op here, where Bukkit rejects them; so do spellings
        // Bukkit reads as not-op, such as notoperator or !admin.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op" -> !op;
            default -> op;
        };
    }

    /* ---------------- players ---------------- */

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op, new Location(this, joined++, 64, 0));
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** An online player by name, or null. */
    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    void left(StandInPlayer player) {
        players.values().remove(player);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        // Spawns no item entity; it only prints the drop, naming the player whose location equals
        // the given one.
        String who = players.values().stream().filter(p -> p.getLocation().equals(location))
                .map(StandInPlayer::getName).findFirst().orElse("world");
        print("[" + who + "] dropped " + item);
    }

    /* ---------------- chat and commands ---------------- */

    /** A chat line from a player; one that starts with "/" is a command. */
    public void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        callEvent(event);
        if (event.isCancelled()) return;
        // The event's format and recipients are ignored, every online player gets the line, and
        // the event runs on the calling thread, not asynchronously as for real player chat.
        for (StandInPlayer p : getOnlinePlayers()) p.sendMessage("<" + player.getName() + "> " + event.getMessage());
    }

    /** A line typed at the console, without a slash. */
    public void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line);
        callEvent(event);
        if (!event.isCancelled()) dispatch(console, event.getCommand());
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // No permission check runs before the executor, and an exception is only logged, where
        // Bukkit throws a CommandException and tells the sender an internal error occurred.
        try {
            if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (RuntimeException e) {
            fail("command " + label, e);
        }
    }

    /** Completions of a partial command line, with or without its slash. */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(c -> c.startsWith(line.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> out = command.getTabCompleter().onTabComplete(sender, command, label, line.substring(space + 1).split(" ", -1));
        return out == null ? List.of() : out;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /* ---------------- events ---------------- */

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and ignoreCancelled is not honoured; Bukkit also
        // registers non-public handler methods declared on the listener class and skips cancelled
        // events for handlers that ask it to.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Registration(plugin, listener, method, handler.priority()));
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    /** Runs the handlers for the event's type, LOWEST priority first. */
    @Override
    public void callEvent(Event event) {
        for (Registration h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                fail(event.getClass().getSimpleName() + " in " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /* ---------------- services, scheduler, inventories ---------------- */

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(provider, priority));
        list.sort(Comparator.comparing(r -> -r.getPriority().ordinal()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted; Bukkit requires a multiple of 9 from 9 to 54 and throws otherwise.
        return new StandInInventory(holder, size, title);
    }
}
