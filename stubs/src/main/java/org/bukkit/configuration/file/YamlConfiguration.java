// Stand-in for the Bukkit API (stubs/): a configuration in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** The key that marks a serialized object in the YAML text, and the type name of an item stack. */
    private static final String TYPE_KEY = "==";
    /**
     * Bukkit writes an item stack's type as its full class name, so YAML written by Bukkit with
     * that name is not read back as an item stack here.
     */
    private static final String ITEM_TYPE = "ItemStack";

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = toPlain(this);
        if (tree.isEmpty()) {
            return "";
        }
        return yaml().dump(tree);
    }

    @Override
    public void loadFromString(String contents) {
        Object root = yaml().load(contents);
        if (root != null && !(root instanceof Map)) {
            // Bukkit throws the checked InvalidConfigurationException for this; this stub throws
            // the unchecked IllegalArgumentException.
            throw new IllegalArgumentException("The top level of the YAML text is not a map");
        }
        MemorySection loaded = new MemorySection();
        if (root != null) {
            fill(loaded, (Map<?, ?>) root);
        }
        values().clear();
        values().putAll(loaded.values());
    }

    /** Reads the file; on any error prints it to System.err and returns an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            // A missing file is reported here too, unlike Bukkit, which stays silent on a missing
            // file and logs other failures through the server logger.
            System.err.println("Cannot load " + file + ": " + t);
        }
        return config;
    }

    /** Reads the text; on any error prints it to System.err and returns an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            config.loadFromString(sb.toString());
        } catch (Throwable t) {
            System.err.println("Cannot load configuration: " + t);
        }
        return config;
    }

    // --- dumping: sections become maps, item stacks become typed maps ---

    private static Map<String, Object> toPlain(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : section.values().entrySet()) {
            out.put(e.getKey(), toPlainValue(e.getValue()));
        }
        return out;
    }

    private static Object toPlainValue(Object v) {
        if (v instanceof MemorySection) {
            return toPlain((MemorySection) v);
        }
        if (v instanceof ItemStack) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put(TYPE_KEY, ITEM_TYPE);
            m.putAll(((ItemStack) v).serialize());
            return m;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                out.add(toPlainValue(o));
            }
            return out;
        }
        return v;
    }

    // --- loading: maps become sections, typed maps become item stacks ---

    private static void fill(MemorySection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            String key = String.valueOf(e.getKey());
            if (v instanceof Map && !((Map<?, ?>) v).containsKey(TYPE_KEY)) {
                MemorySection child = new MemorySection();
                fill(child, (Map<?, ?>) v);
                section.values().put(key, child);
            } else if (v != null) {
                section.values().put(key, fromPlainValue(v));
            }
        }
    }

    private static Object fromPlainValue(Object v) {
        // Only item stacks are rebuilt here, and any other typed map stays a plain map; Bukkit
        // rebuilds every registered serializable type.
        if (v instanceof Map && ITEM_TYPE.equals(((Map<?, ?>) v).get(TYPE_KEY))) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!TYPE_KEY.equals(e.getKey())) {
                    m.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            return ItemStack.deserialize(m);
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                out.add(fromPlainValue(o));
            }
            return out;
        }
        return v;
    }
}
