// Stand-in for the Bukkit API (stubs/): an item's display name, lore and hidden tooltip flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

/**
 * A concrete class here; in Bukkit ItemMeta is an interface whose instances come from the server's
 * item factory.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore, or null when there is none. */
    public List<String> getLore() {
        return hasLore() ? new ArrayList<String>(lore) : null;
    }

    public void setLore(List<String> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<String>(lines);
    }

    public void addItemFlags(ItemFlag... add) {
        for (ItemFlag f : add) {
            flags.add(f);
        }
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    /** True when nothing is set, so the item counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && !hasLore() && flags.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<String>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta)) {
            return false;
        }
        ItemMeta m = (ItemMeta) o;
        return same(displayName, m.displayName) && same(getLore(), m.getLore()) && flags.equals(m.flags)
                && mapIdOf(this) == mapIdOf(m);
    }

    @Override
    public int hashCode() {
        int h = displayName == null ? 0 : displayName.hashCode();
        h = 31 * h + (hasLore() ? lore.hashCode() : 0);
        h = 31 * h + flags.hashCode();
        return 31 * h + mapIdOf(this);
    }

    private static int mapIdOf(ItemMeta m) {
        return m instanceof MapMeta ? ((MapMeta) m).getMapId() : -1;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
