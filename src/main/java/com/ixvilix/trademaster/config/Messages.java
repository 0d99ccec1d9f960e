/*
 * Turns message keys into colored chat text from a per-language YAML file. load copies the bundled
 * file into the data folder on first use and reads it. It also reads the bundled English file.
 * Every lookup then goes through raw, which tries the language file, then English, then a caller
 * fallback. get adds the prefix, while plain and list don't, and send and sendList deliver the
 * results to a sender. Before load runs, every lookup yields its fallback.
 */
package com.ixvilix.trademaster.config;

import com.ixvilix.trademaster.util.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Lädt messages_<lang>.yml und übersetzt Platzhalter. */
public final class Messages {

    private final Plugin plugin;
    private YamlConfiguration file;
    /** Fallback: die mitgelieferte englische Datei (falls eine Nachricht fehlt). */
    private YamlConfiguration defaults;
    private String prefix = "&8[&bTrade&8] &r";

    public Messages(Plugin plugin) { this.plugin = plugin; }

    public void load(String language) {
        // The language must not be null; "DE" becomes messages_de.yml.
        String name = "messages_" + language.toLowerCase() + ".yml";
        File target = new File(plugin.getDataFolder(), name);
        // Only a missing file is written, so edits survive reloads; if no resource is bundled for
        // the language, the English text is saved under the requested name.
        if (!target.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                InputStream in = plugin.getResource(name);
                if (in == null) in = plugin.getResource("messages_en.yml");
                if (in != null) copy(in, target);
            } catch (Throwable ignored) { }
        }
        // If copying failed or nothing was bundled, an empty config is used and lookups fall
        // through to English.
        file = target.exists() ? YamlConfiguration.loadConfiguration(target) : new YamlConfiguration();
        // Englischer Fallback immer mitladen – so greift bei fehlenden
        // Übersetzungen der englische Text statt des rohen Keys.
        try {
            InputStream def = plugin.getResource("messages_en.yml");
            if (def != null) {
                defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(def, "UTF-8"));
            }
        } catch (Throwable ignored) { }
        prefix = raw("prefix", "&8[&bTrade&8] &r");
    }

    private static void copy(InputStream in, File out) throws Exception {
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
        fos.close();
        in.close();
    }

    /**
     * An empty string in the language file counts as found and is not replaced by English.
     */
    private String raw(String key, String fallback) {
        String s = file == null ? null : file.getString(key);
        // Fehlt die Übersetzung in der Sprachdatei, greift der englische
        // Fallback statt eines rohen "[key]".
        if (s == null && defaults != null) s = defaults.getString(key);
        return s == null ? fallback : s;
    }

    public String get(String key, Object... vars) {
        String s = replace(raw(key, "&c[" + key + "]"), vars);
        // A leading "~" suppresses the prefix: "~&aDone" yields just "&aDone", colored.
        boolean noPrefix = s.startsWith("~");
        if (noPrefix) s = s.substring(1);
        return Text.color(noPrefix ? s : prefix + s);
    }

    public String plain(String key, Object... vars) {
        return Text.color(replace(raw(key, "&c[" + key + "]"), vars));
    }

    public List<String> list(String key, Object... vars) {
        List<String> lines = new ArrayList<String>();
        List<String> src = file == null ? null : file.getStringList(key);
        // Fehlt die Liste in der Sprachdatei, greift der englische Fallback.
        if ((src == null || src.isEmpty()) && defaults != null) {
            src = defaults.getStringList(key);
        }
        if (src == null) return lines;
        for (String l : src) lines.add(Text.color(replace(l, vars)));
        return lines;
    }

    public void send(CommandSender who, String key, Object... vars) {
        if (who == null) return;
        String msg = get(key, vars);
        // Eine Nachricht, die ohne Präfix und Farbcodes leer ist,
        // wird nicht gesendet.
        if (Text.strip(plain(key, vars)).trim().isEmpty()) return;
        who.sendMessage(msg);
    }

    public void sendList(CommandSender who, String key, Object... vars) {
        if (who == null) return;
        for (String l : list(key, vars)) who.sendMessage(l);
    }

    /**
     * Vars are name/value pairs applied in order; ("Costs %price%", "price", 5) gives "Costs 5",
     * and an unpaired last element is ignored.
     */
    private static String replace(String s, Object... vars) {
        String out = s;
        for (int i = 0; i + 1 < vars.length; i += 2) {
            out = out.replace("%" + vars[i] + "%", String.valueOf(vars[i + 1]));
        }
        return out;
    }

    public String prefix() { return Text.color(prefix); }
}
