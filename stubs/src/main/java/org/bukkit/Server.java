// Stand-in for the Bukkit API (stubs/): the one server object behind the Bukkit facade.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    public static final String BUKKIT_VERSION = "1.20.4-R0.1-SNAPSHOT";

    private final Consumer<String> printer;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /** Every player seen in this run by lower-case name, online or not; online ones in join order. */
    private final Map<String, Player> known = new HashMap<String, Player>();
    private final List<Player> online = new ArrayList<Player>();
    private final Map<String, World> worlds = new HashMap<String, World>();
    private final List<MapView> maps = new ArrayList<MapView>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
    private final Map<String, String> permissionDefaults = new HashMap<String, String>();

    /** The printer gets every line the server prints, colour codes included. */
    public Server(Consumer<String> printer) {
        this.printer = printer;
    }

    public String getVersion() {
        return "StandIn (MC: 1.20.4)";
    }

    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // ----- players -----------------------------------------------------------

    public synchronized Player getPlayer(UUID id) {
        for (Player p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** An online player: the exact name ignoring case, else the only name starting with it. */
    public synchronized Player getPlayer(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Player match = null;
        for (Player p : online) {
            String pn = p.getName().toLowerCase(Locale.ROOT);
            if (pn.equals(n)) {
                return p;
            }
            if (pn.startsWith(n)) {
                if (match != null) {
                    return null;
                }
                match = p;
            }
        }
        return match;
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return new ArrayList<Player>(online);
    }

    /** Host side: the player with this name seen in this run (online or not), or null. */
    public synchronized Player getKnownPlayer(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host side: the known player with this name, made (offline) when new. */
    public synchronized Player getOrCreatePlayer(String name, Location location) {
        Player p = known.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            p = new Player(this, name, location);
            known.put(name.toLowerCase(Locale.ROOT), p);
        }
        return p;
    }

    /** Host side: marks a player online (joined last) or offline. */
    public synchronized void setOnline(Player player, boolean isOnline) {
        online.remove(player);
        if (isOnline) {
            online.add(player);
        }
        player.setOnline(isOnline);
    }

    // ----- worlds, inventories, maps -----------------------------------------

    /** The world with this name, made when new. */
    public synchronized World getWorld(String name) {
        World w = worlds.get(name);
        if (w == null) {
            w = new World(name);
            worlds.put(name, w);
        }
        return w;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** A new map; ids count up from 0 in each run. */
    public synchronized MapView createMap(World world) {
        MapView view = new MapView(maps.size(), world);
        maps.add(view);
        return view;
    }

    public synchronized MapView getMap(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }

    // ----- commands and permissions (from plugin.yml) ------------------------

    /** Host side: registers a command under its name and aliases (lower case). */
    public synchronized void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT);
            if (!commands.containsKey(a)) {
                commands.put(a, command);
            }
        }
    }

    /** The command with this name or alias, or null. */
    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host side: the plugin.yml default of a permission: true, false, op or not op. */
    public synchronized void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** The plugin.yml default of a permission, or null when it declares none. */
    public synchronized String getPermissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase(Locale.ROOT));
    }

    // ----- output ------------------------------------------------------------

    /** Prints one line (colour codes allowed) on the server output. */
    public void print(String line) {
        printer.accept(line);
    }

    /** Prints a stack trace on the server output, one line at a time. */
    public void printStackTrace(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        for (String line : text.toString().split("\r?\n")) {
            print(line);
        }
    }
}
