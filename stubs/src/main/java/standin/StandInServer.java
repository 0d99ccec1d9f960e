// Stand-in server host (stubs/): runs the Bukkit stand-in, loads the plugin and executes console lines.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.earth2me.essentials.Essentials;
import me.vk2gpz.tokenenchant.api.TokenEnchantAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final long TICK_NANOS = 50000000L;
    private static final String ANSI_CODES = "0123456789abcdef";
    private static final String[] ANSI_COLORS = {
        "30", "34", "32", "36", "31", "35", "33", "37", "90", "94", "92", "96", "91", "95", "93", "97"
    };

    private final File workDir;
    private final PrintStream out;
    private final boolean ansi;
    private final List<String> output = new ArrayList<String>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
    /** One canvas per map id, kept so renderers that paint once keep their pixels. */
    private final Map<Integer, MapCanvas> canvases = new HashMap<Integer, MapCanvas>();

    private Server server;
    private ConsoleSender console;
    private MemoryEconomy economy;
    private JavaPlugin plugin;
    private String pluginVersion = "";
    private Thread mainThread;
    private volatile boolean running;
    private boolean stopped;

    /** out gets every printed line; colour codes become terminal colours when out is System.out. */
    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        this.ansi = out == System.out;
    }

    // ======================================================================
    // Life cycle
    // ======================================================================

    /**
     * Wires a new server into Bukkit, registers the Vault, EssentialsX and TokenEnchant stand-ins,
     * starts the main thread and loads and enables the plugin named in plugin.yml.
     */
    public synchronized void start() {
        if (mainThread != null) {
            throw new IllegalStateException("Already started");
        }
        workDir.mkdirs();
        server = new Server(new Consumer<String>() {
            @Override
            public void accept(String line) {
                print(line);
            }
        });
        Bukkit.setServer(server);
        console = new ConsoleSender(server);
        economy = new MemoryEconomy();
        server.getServicesManager().register(Economy.class, economy);
        com.earth2me.essentials.api.Economy.use(economy);
        server.getPluginManager().addPlugin(new Essentials(new File(workDir, "plugins/Essentials")));
        server.getPluginManager().addPlugin(new NamedPlugin("TokenEnchant",
                new File(workDir, "plugins/TokenEnchant")));

        running = true;
        mainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mainLoop();
            }
        }, "Server thread");
        mainThread.start();
        onMain(new Runnable() {
            @Override
            public void run() {
                loadPlugin();
            }
        });
    }

    /** Disables the plugin and stops the main thread and the async tasks; later calls do nothing. */
    public void stop() {
        synchronized (this) {
            if (mainThread == null || stopped) {
                return;
            }
            stopped = true;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (plugin != null && plugin.isEnabled()) {
                    plugin.getLogger().info("Disabling " + plugin.getName() + " v" + pluginVersion);
                    try {
                        plugin.setEnabled(false);
                    } catch (Throwable t) {
                        print("[SEVERE] Error while disabling " + plugin.getName());
                        server.printStackTrace(t);
                    }
                }
                running = false;
            }
        });
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.getScheduler().shutdown();
        print("Server stopped");
    }

    /** Every line printed so far, colour codes stripped. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<String>(output);
        }
    }

    /** The running server. */
    public Server server() {
        return server;
    }

    /** The loaded plugin, or null when none could be loaded. */
    public JavaPlugin plugin() {
        return plugin;
    }

    private void loadPlugin() {
        InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) {
            print("[SEVERE] No plugin.yml on the classpath: no plugin loaded");
            return;
        }
        Map<String, Object> desc;
        try {
            desc = asMap(new Yaml().load(in));
            in.close();
        } catch (Exception e) {
            print("[SEVERE] Could not read plugin.yml: " + e);
            return;
        }
        String name = String.valueOf(desc.get("name"));
        pluginVersion = String.valueOf(desc.get("version"));
        try {
            Class<?> main = Class.forName(String.valueOf(desc.get("main")));
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            print("[SEVERE] Could not create the main class of " + name);
            server.printStackTrace(t);
            return;
        }
        plugin.init(name, new File(workDir, "plugins/" + name));
        server.getPluginManager().addPlugin(plugin);

        for (Map.Entry<String, Object> e : asMap(desc.get("commands")).entrySet()) {
            Object aliases = asMap(e.getValue()).get("aliases");
            List<String> list = new ArrayList<String>();
            if (aliases instanceof List) {
                for (Object a : (List<?>) aliases) {
                    list.add(String.valueOf(a));
                }
            } else if (aliases != null) {
                list.add(String.valueOf(aliases));
            }
            server.registerCommand(new PluginCommand(e.getKey(), list, plugin));
        }
        for (Map.Entry<String, Object> e : asMap(desc.get("permissions")).entrySet()) {
            Object def = asMap(e.getValue()).get("default");
            if (def != null) {
                server.setPermissionDefault(e.getKey(), String.valueOf(def));
            }
        }

        plugin.getLogger().info("Enabling " + name + " v" + pluginVersion);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            print("[SEVERE] Error occurred while enabling " + name);
            server.printStackTrace(t);
            try {
                plugin.setEnabled(false);
            } catch (Throwable t2) {
                server.printStackTrace(t2);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
        if (o instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return m;
    }

    // ======================================================================
    // Main thread
    // ======================================================================

    /** Ticks 20 times a second and runs handed-over jobs as they come. */
    private void mainLoop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable job;
                try {
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (job != null) {
                    job.run();
                }
                continue;
            }
            server.getScheduler().tick();
            next += TICK_NANOS;
            if (System.nanoTime() - next > 1000000000L) {
                next = System.nanoTime() + TICK_NANOS;
            }
        }
        running = false;
        Runnable left;
        while ((left = jobs.poll()) != null) {
            ((FutureTask<?>) left).cancel(false);
        }
    }

    /** Runs the job on the main thread and waits for it. */
    private void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        if (!running) {
            print("The server is not running");
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(job, null);
        jobs.add(task);
        if (!running && jobs.remove(task)) {
            print("The server is not running");
            return;
        }
        try {
            task.get();
        } catch (ExecutionException e) {
            print("[SEVERE] Error on the main thread");
            server.printStackTrace(e.getCause());
        } catch (CancellationException e) {
            print("The server is not running");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ======================================================================
    // Output
    // ======================================================================

    private void print(String line) {
        String plain = ChatColor.stripColor(line);
        synchronized (output) {
            output.add(plain);
            out.println(ansi ? toAnsi(line) : plain);
        }
    }

    private static String toAnsi(String line) {
        StringBuilder sb = new StringBuilder();
        boolean styled = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != ChatColor.COLOR_CHAR || i + 1 >= line.length()) {
                sb.append(c);
                continue;
            }
            char code = Character.toLowerCase(line.charAt(++i));
            int color = ANSI_CODES.indexOf(code);
            String seq = color >= 0 ? "0;" + ANSI_COLORS[color]
                    : code == 'l' ? "1" : code == 'm' ? "9" : code == 'n' ? "4" : code == 'o' ? "3"
                    : code == 'r' ? "0" : null;
            if (seq != null) {
                sb.append("\u001b[").append(seq).append('m');
                styled = true;
            }
        }
        if (styled) {
            sb.append("\u001b[0m");
        }
        return sb.toString();
    }

    // ======================================================================
    // Console lines
    // ======================================================================

    /** Executes one console line on the main thread and waits for it (wait and stop run here). */
    public void run(String line) {
        String text = stripComment(line);
        String[] w = text.trim().split("\\s+");
        if (text.trim().isEmpty()) {
            return;
        }
        String keyword = w[0].toLowerCase(Locale.ROOT);
        if (keyword.equals("wait") && w.length == 2) {
            try {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            } catch (NumberFormatException e) {
                print("Unknown line: " + line);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (keyword.equals("stop") && w.length == 1) {
            stop();
            return;
        }
        final String todo = text;
        onMain(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(todo);
                } catch (IllegalArgumentException e) {
                    // a bad number or word in the line (plugin errors are caught where it is called)
                    print("Unknown line: " + todo.trim());
                }
            }
        });
    }

    /** Cuts a comment: a '#' at the start or after a space, and the spaces before it. */
    private static String stripComment(String line) {
        String s = line.replace("\r", "");
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '#' && (i == 0 || Character.isWhitespace(s.charAt(i - 1)))) {
                return s.substring(0, i).replaceAll("\\s+$", "");
            }
        }
        return s;
    }

    private void execute(String text) {
        String line = text.replaceAll("^\\s+", "");
        String[] w = line.trim().split("\\s+");
        String k = w[0].toLowerCase(Locale.ROOT);

        // NAME /COMMAND ARGS...
        if (w.length >= 2 && w[1].startsWith("/")) {
            Player p = online(w[0]);
            if (p != null) {
                dispatch(p, afterWords(line, 1).substring(1));
            }
            return;
        }
        if (k.equals("console") && w.length >= 2) {
            String cmd = afterWords(line, 1);
            dispatch(console, cmd.startsWith("/") ? cmd.substring(1) : cmd);
            return;
        }
        if (k.equals("tab") && w.length >= 3) {
            CommandSender sender = w[1].equalsIgnoreCase("console") ? console : online(w[1]);
            if (sender != null) {
                String cmd = afterWords(line, 2);
                tab(sender, cmd.startsWith("/") ? cmd.substring(1) : cmd);
            }
            return;
        }
        if (k.equals("join") && (w.length == 2 || w.length == 6)) {
            join(w);
            return;
        }
        if (k.equals("quit") && w.length == 2) {
            Player p = online(w[1]);
            if (p != null) {
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.setOnline(p, false);
                print(p.getName() + " left the game");
            }
            return;
        }
        if (k.equals("click") && w.length >= 3) {
            click(w);
            return;
        }
        if (k.equals("drag") && w.length >= 3) {
            drag(w);
            return;
        }
        if (k.equals("close") && w.length == 2) {
            Player p = online(w[1]);
            if (p != null) {
                p.closeInventory();
            }
            return;
        }
        if (k.equals("view") && w.length == 2) {
            view(w[1]);
            return;
        }
        if (k.equals("inv") && w.length == 2) {
            inv(known(w[1]));
            return;
        }
        if (k.equals("give") && (w.length == 3 || w.length == 4)) {
            give(known(w[1]), w[2], w.length == 4 ? Integer.parseInt(w[3]) : 1);
            return;
        }
        if (k.equals("level") && w.length == 3) {
            Player p = known(w[1]);
            int level = Integer.parseInt(w[2]);
            int total = 0;
            for (int l = 0; l < level; l++) {
                total += l <= 15 ? 2 * l + 7 : l <= 30 ? 5 * l - 38 : 9 * l - 158;
            }
            p.setLevel(level);
            p.setExp(0f);
            p.setTotalExperience(total);
            print(p.getName() + " is now level " + level);
            return;
        }
        if (k.equals("money") && w.length == 3) {
            Player p = known(w[1]);
            double want = Double.parseDouble(w[2]);
            double have = economy.getBalance(p);
            if (want > have) {
                economy.depositPlayer(p, want - have);
            } else if (want < have) {
                economy.withdrawPlayer(p, have - want);
            }
            print("Balance of " + p.getName() + ": " + number(economy.getBalance(p)));
            return;
        }
        if (k.equals("tokens") && w.length == 3) {
            Player p = known(w[1]);
            TokenEnchantAPI api = TokenEnchantAPI.getInstance();
            double want = Double.parseDouble(w[2]);
            double have = api.getTokens(p);
            if (want > have) {
                api.addTokens(p, want - have);
            } else if (want < have) {
                api.removeTokens(p, have - want);
            }
            print("Tokens of " + p.getName() + ": " + number(api.getTokens(p)));
            return;
        }
        if (k.equals("op") && w.length == 2) {
            Player p = known(w[1]);
            p.setOp(true);
            print(p.getName() + " is now an operator");
            return;
        }
        if (k.equals("perm") && w.length == 4
                && (w[3].equalsIgnoreCase("true") || w[3].equalsIgnoreCase("false"))) {
            Player p = known(w[1]);
            p.setPermission(w[2], Boolean.parseBoolean(w[3].toLowerCase(Locale.ROOT)));
            print("Permission " + w[2] + " of " + p.getName() + " set to " + w[3].toLowerCase(Locale.ROOT));
            return;
        }
        if (k.equals("gamemode") && w.length == 3) {
            GameMode mode = gameMode(w[2]);
            if (mode != null) {
                Player p = known(w[1]);
                p.setGameMode(mode);
                print("Game mode of " + p.getName() + " set to " + mode.name().toLowerCase(Locale.ROOT));
                return;
            }
        }
        if (k.equals("move") && w.length == 6) {
            Player p = known(w[1]);
            p.teleport(location(w, 2));
            print(p.getName() + " moved to " + p.getLocation());
            return;
        }
        if (k.equals("damage") && w.length == 2) {
            Player p = online(w[1]);
            if (p != null) {
                server.getPluginManager().callEvent(new EntityDamageEvent(p));
                print(p.getName() + " took damage");
            }
            return;
        }
        if (k.equals("map") && w.length == 2) {
            map(known(w[1]));
            return;
        }
        print("Unknown line: " + text.trim());
    }

    /** The text after the first n words of the line (leading spaces removed, trailing kept). */
    private static String afterWords(String line, int n) {
        String rest = line;
        for (int i = 0; i < n; i++) {
            rest = rest.replaceFirst("^\\s*\\S+", "");
        }
        return rest.replaceAll("^\\s+", "");
    }

    private Player online(String name) {
        Player p = server.getKnownPlayer(name);
        if (p == null || !p.isOnline()) {
            print(name + " is not online");
            return null;
        }
        return p;
    }

    /** A player seen in this run, or a new offline one, so balances can be set before a join. */
    private Player known(String name) {
        return server.getOrCreatePlayer(name, new Location(server.getWorld("world"), 0, 64, 0));
    }

    private Location location(String[] w, int from) {
        return new Location(server.getWorld(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]), Double.parseDouble(w[from + 3]));
    }

    private static GameMode gameMode(String name) {
        for (GameMode m : GameMode.values()) {
            if (m.name().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private void join(String[] w) {
        if (!w[1].matches("[A-Za-z0-9_]{1,16}")) {
            print("Not a player name: " + w[1]);
            return;
        }
        Player p = server.getKnownPlayer(w[1]);
        if (p != null && p.isOnline()) {
            print(p.getName() + " is already online");
            return;
        }
        Location at = w.length == 6 ? location(w, 2) : new Location(server.getWorld("world"), 0, 64, 0);
        p = server.getOrCreatePlayer(w[1], at);
        p.teleport(at);
        server.setOnline(p, true);
        print(p.getName() + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = parts[0].isEmpty() ? null : server.getPluginCommand(parts[0]);
        // No permission check is made before the executor runs. Bukkit's PluginCommand first tests
        // the command's permission and refuses senders who lack it.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // The boolean returned by onCommand is ignored. On a Bukkit server, false makes the
            // command send its usage text to the sender.
            command.getExecutor().onCommand(sender, command, command.getName(), args);
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[SEVERE] Error executing /" + commandLine);
            server.printStackTrace(t);
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        List<String> found = new ArrayList<String>();
        // With a single word, only a command whose name or alias matches exactly is offered.
        // Bukkit instead offers every command that starts with the typed text.
        if (parts.length == 1) {
            PluginCommand command = server.getPluginCommand(parts[0]);
            if (command != null) {
                found.add(command.getName());
            }
        } else {
            PluginCommand command = server.getPluginCommand(parts[0]);
            // When the command has no completer, nothing is offered. Bukkit falls back to the
            // names of online players that match the last argument.
            TabCompleter completer = command == null ? null : command.getTabCompleter();
            if (completer != null) {
                try {
                    List<String> list = completer.onTabComplete(sender, command, command.getName(),
                            Arrays.copyOfRange(parts, 1, parts.length));
                    if (list != null) {
                        found.addAll(list);
                    }
                } catch (Throwable t) {
                    print("[SEVERE] Error tab completing /" + commandLine);
                    server.printStackTrace(t);
                }
            }
        }
        print("Completions: " + (found.isEmpty() ? "(none)" : join(found)));
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** The open top inventory of an online player, or null (with a note printed). */
    private Inventory openTop(Player p) {
        Inventory top = p.getOpenTopInventory();
        if (top == null) {
            print(p.getName() + " has no inventory open");
        }
        return top;
    }

    /** Raw slot of a view to the slot in the clicked inventory, or -1 outside the view. */
    private static int slotOf(int raw, int topSize) {
        if (raw < 0) {
            return -1;
        }
        if (raw < topSize) {
            return raw;
        }
        int r = raw - topSize;
        if (r < 27) {
            return 9 + r;
        }
        return r < 36 ? r - 27 : -1;
    }

    private void click(String[] w) {
        Player p = online(w[1]);
        if (p == null) {
            return;
        }
        int raw = Integer.parseInt(w[2]);
        boolean right = false;
        boolean shift = false;
        for (int i = 3; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("right")) {
                right = true;
            } else if (w[i].equalsIgnoreCase("shift")) {
                shift = true;
            } else if (!w[i].equalsIgnoreCase("left")) {
                throw new IllegalArgumentException(w[i]);
            }
        }
        Inventory top = openTop(p);
        if (top == null) {
            return;
        }
        int slot = slotOf(raw, top.getSize());
        if (slot < 0) {
            print("Raw slot " + raw + " is outside the view");
            return;
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(p, top, raw, slot, right, shift));
    }

    private void drag(String[] w) {
        Player p = online(w[1]);
        if (p == null) {
            return;
        }
        Set<Integer> raws = new LinkedHashSet<Integer>();
        for (int i = 2; i < w.length; i++) {
            raws.add(Integer.parseInt(w[i]));
        }
        Inventory top = openTop(p);
        if (top == null) {
            return;
        }
        for (int raw : raws) {
            if (slotOf(raw, top.getSize()) < 0) {
                print("Raw slot " + raw + " is outside the view");
                return;
            }
        }
        server.getPluginManager().callEvent(new InventoryDragEvent(p, top, raws));
    }

    private void view(String name) {
        Player p = online(name);
        if (p == null) {
            return;
        }
        Inventory top = openTop(p);
        if (top == null) {
            return;
        }
        print("View of " + p.getName() + ": " + top.getTitle() + " (" + top.getSize() + " slots)");
        printSlots(top);
    }

    private void inv(Player p) {
        print("Inventory of " + p.getName() + (p.isOnline() ? "" : " (offline)") + ":");
        printSlots(p.getInventory());
        print("Level: " + p.getLevel() + " (progress " + String.format(Locale.US, "%.2f", p.getExp())
                + ", total " + p.getTotalExperience() + ")");
        print("Balance: " + number(economy.getBalance(p)));
        print("Tokens: " + number(TokenEnchantAPI.getInstance().getTokens(p)));
    }

    private void printSlots(Inventory inv) {
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                print("  " + i + ": " + describe(contents[i]));
            }
        }
    }

    /** "TYPE xN" and, when set, the display name in quotes, the map id and each lore line. */
    private static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.getType());
        if (item.getDurability() != 0) {
            sb.append(':').append(item.getDurability());
        }
        sb.append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                sb.append(" \"").append(meta.getDisplayName()).append(ChatColor.COLOR_CHAR).append("r\"");
            }
            if (meta instanceof MapMeta && ((MapMeta) meta).hasMapView()) {
                sb.append(" (map ").append(((MapMeta) meta).getMapId()).append(')');
            }
            if (meta.hasLore()) {
                for (String l : meta.getLore()) {
                    sb.append(" | ").append(l).append(ChatColor.COLOR_CHAR).append('r');
                }
            }
        }
        return sb.toString();
    }

    private void give(Player p, String type, int amount) {
        Material m = Material.matchMaterial(type);
        if (m == null || m == Material.AIR) {
            print("Unknown material: " + type);
            return;
        }
        Map<Integer, ItemStack> left = p.getInventory().addItem(new ItemStack(m, amount));
        int lost = left.isEmpty() ? 0 : left.get(0).getAmount();
        print("Gave " + (amount - lost) + " " + m + " to " + p.getName()
                + (lost > 0 ? " (" + lost + " did not fit)" : ""));
    }

    /** Renders the newest map the player holds and writes it to maps/ID.png. */
    private void map(Player p) {
        MapView view = null;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item == null || item.getType() != Material.FILLED_MAP || !item.hasItemMeta()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof MapMeta && ((MapMeta) meta).getMapView() != null) {
                MapView v = ((MapMeta) meta).getMapView();
                if (view == null || v.getId() > view.getId()) {
                    view = v;
                }
            }
        }
        if (view == null) {
            print(p.getName() + " holds no map");
            return;
        }
        MapCanvas canvas = canvases.get(view.getId());
        if (canvas == null) {
            canvas = new MapCanvas(view);
            canvases.put(view.getId(), canvas);
        }
        // Renderers run only when this console line is given, once per call. A Bukkit server
        // instead renders maps for the players who hold them as ticks pass.
        for (MapRenderer r : view.getRenderers()) {
            r.render(view, canvas, p);
        }
        BufferedImage image = new BufferedImage(MapCanvas.SIZE, MapCanvas.SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < MapCanvas.SIZE; y++) {
            for (int x = 0; x < MapCanvas.SIZE; x++) {
                image.setRGB(x, y, MapPalette.toArgb(canvas.getPixel(x, y)));
            }
        }
        File file = new File(workDir, "maps/" + view.getId() + ".png");
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(image, "png", file);
            print("Map " + view.getId() + " written to " + file.getPath());
        } catch (Exception e) {
            print("Could not write " + file.getPath() + ": " + e.getMessage());
        }
    }
}
