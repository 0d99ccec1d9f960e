// Stand-in for the Bukkit API (stubs/): a section of a configuration, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {

    /** The keys of this section in insertion order; with deep, the dotted paths of every level. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the entry; a dotted path creates the sections on its way. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    /** The list at path as text (numbers and booleans included); empty when there is none. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ItemStack getItemStack(String path);
}
