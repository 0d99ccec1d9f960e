// Stand-in for the Bukkit API (stubs/): a configuration section kept in memory, in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {

    /** Values of this section: plain values, lists, item stacks and child sections. */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** The live map behind this section, for the YAML reader and writer. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up the key "" here and gives def; Bukkit returns the section itself
        // for it.
        MemorySection sec = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = sec.values.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                return def;
            }
            sec = (MemorySection) child;
        }
        Object v = sec.values.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection sec = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = sec.values.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection();
                sec.values.put(parts[i], child);
            }
            sec = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            sec.values.remove(key);
        } else if (value instanceof Map) {
            MemorySection child = new MemorySection();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            sec.values.put(key, child);
        } else {
            sec.values.put(key, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Lists, sections and item stacks give def here; Bukkit returns their toString instead.
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return String.valueOf(v);
        }
        return def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Number n = number(path);
        return n == null ? def : n.intValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // The text "true" or "false" counts here; Bukkit's getBoolean accepts only a Boolean value
        // and gives def for text.
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(path);
        return n == null ? def : n.doubleValue();
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Number n = number(path);
        return n == null ? def : n.longValue();
    }

    /** A Number, or numeric text, at the path; null otherwise. */
    private Number number(String path) {
        Object v = get(path);
        if (v instanceof Number) {
            return (Number) v;
        }
        // Numeric text is parsed here; Bukkit's getInt, getDouble and getLong give the default for
        // a string value.
        if (v instanceof String) {
            try {
                return Double.valueOf(((String) v).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        Object v = get(path);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    @Override
    public ItemStack getItemStack(String path) {
        Object v = get(path);
        return v instanceof ItemStack ? (ItemStack) v : null;
    }
}
