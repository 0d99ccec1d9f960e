// Stand-in for the Bukkit API (stubs/): a player with an inventory, experience and permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Player implements OfflinePlayer, CommandSender, Entity, InventoryHolder {

    private final Server server;
    private final String name;
    private final UUID id;
    private final Inventory inventory;
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private volatile boolean online;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private int level;
    private float exp;
    private int totalExperience;
    /** Top inventory of the open view; null while the player looks at their own inventory. */
    private Inventory openTop;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = uuidFor(name);
        this.location = location;
        this.inventory = new Inventory(this, 36, "Inventory");
    }

    /** The offline-mode id of a name, the same in every run. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Host side (through the server): going offline drops the open view without a close event. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            synchronized (this) {
                openTop = null;
            }
        }
    }

    // ----- place -------------------------------------------------------------

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location to) {
        this.location = to;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    // ----- permissions and chat ----------------------------------------------

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** Host side: an explicit permission setting. */
    public synchronized void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** An explicit setting, else the plugin.yml default (true, false, op, not op), else op. */
    @Override
    public boolean hasPermission(String node) {
        synchronized (this) {
            Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
            if (set != null) {
                return set;
            }
        }
        String def = server.getPermissionDefault(node);
        if (def == null) {
            return op;
        }
        def = def.trim().toLowerCase(Locale.ROOT);
        if (def.equals("true")) {
            return true;
        }
        if (def.equals("false")) {
            return false;
        }
        if (def.equals("not op") || def.equals("notop") || def.equals("!op") || def.equals("non-op")) {
            return !op;
        }
        return op;
    }

    /** Prints "[Name] text" for each line while the player is online. */
    @Override
    public void sendMessage(String message) {
        if (!online || message == null) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            server.print("[" + name + "] " + line);
        }
    }

    public void playSound(Location where, Sound sound, float volume, float pitch) {
    }

    // ----- experience (vanilla curve) ----------------------------------------

    /** Points needed to go from this level to the next. */
    private static int cost(int level) {
        if (level <= 15) {
            return 2 * level + 7;
        }
        if (level <= 30) {
            return 5 * level - 38;
        }
        return 9 * level - 158;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setLevel(int level) {
        this.level = level;
    }

    /** Progress towards the next level, 0 to 1. */
    public synchronized float getExp() {
        return exp;
    }

    public synchronized void setExp(float exp) {
        this.exp = exp;
    }

    public synchronized int getTotalExperience() {
        return totalExperience;
    }

    public synchronized void setTotalExperience(int total) {
        this.totalExperience = total;
    }

    /** Adds points, raising (or for a negative amount lowering) levels as they fill. */
    public synchronized void giveExp(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
        int points = Math.round(exp * cost(level)) + amount;
        while (points >= cost(level)) {
            points -= cost(level);
            level++;
        }
        while (points < 0 && level > 0) {
            level--;
            points += cost(level);
        }
        exp = Math.max(0, points) / (float) cost(level);
    }

    // ----- inventories -------------------------------------------------------

    /** The player's own 36 slots: 0-8 hotbar, 9-35 main. */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void updateInventory() {
    }

    /** Opens a view on the inventory, first closing (with its close event) the one open. */
    public void openInventory(Inventory top) {
        closeInventory();
        synchronized (this) {
            openTop = top;
        }
    }

    /** Closes the open view, firing InventoryCloseEvent; nothing happens with none open. */
    public void closeInventory() {
        Inventory old;
        synchronized (this) {
            old = openTop;
            openTop = null;
        }
        if (old != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, old));
        }
    }

    /** Host side: the top inventory of the open view, or null when none is open. */
    public synchronized Inventory getOpenTopInventory() {
        return openTop;
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
