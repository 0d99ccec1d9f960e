// Stand-in for the Bukkit API (stubs/): a stack of items (type, amount, legacy damage and meta).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private short damage;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.damage = damage;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return damage;
    }

    public int getMaxStackSize() {
        return type == null ? 64 : type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (a MapMeta for maps); null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type == null || type == Material.AIR) {
            return null;
        }
        return isMap(type) ? new MapMeta() : new ItemMeta();
    }

    /** Stores a copy; an empty or null meta clears it. */
    public boolean setItemMeta(ItemMeta newMeta) {
        // The meta is always accepted here, while Bukkit returns false and leaves the stack
        // unchanged when the meta does not suit the item's material.
        this.meta = newMeta == null || newMeta.isEmpty() ? null : newMeta.clone();
        return true;
    }

    /** Same type, damage and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && damage == other.damage
                && (meta == null ? other.meta == null : meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && isSimilar((ItemStack) o) && ((ItemStack) o).amount == amount;
    }

    @Override
    public int hashCode() {
        // The amount is left out of the hash, while Bukkit mixes it in; stacks equal under equals
        // still hash alike.
        int h = type == null ? 0 : type.hashCode();
        h = 31 * h + damage;
        return 31 * h + (meta == null ? 0 : meta.hashCode());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (damage != 0 ? ", damage " + damage : "")
                + (meta != null ? ", " + serialize().get("meta") : "") + "}";
    }

    /**
     * Plain values only: type, amount, damage (when not 0) and meta (name, lore, flags, map id;
     * when set).
     */
    public Map<String, Object> serialize() {
        // The amount is always written and the meta becomes a plain nested map, while Bukkit
        // leaves out an amount of 1 and stores the meta object itself.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("type", type == null ? "AIR" : type.name());
        out.put("amount", Integer.valueOf(amount));
        if (damage != 0) {
            out.put("damage", Integer.valueOf(damage));
        }
        if (meta != null) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (meta.hasDisplayName()) {
                m.put("name", meta.getDisplayName());
            }
            if (meta.hasLore()) {
                m.put("lore", meta.getLore());
            }
            if (!meta.getItemFlags().isEmpty()) {
                List<String> flags = new ArrayList<String>();
                for (ItemFlag f : meta.getItemFlags()) {
                    flags.add(f.name());
                }
                m.put("flags", flags);
            }
            if (meta instanceof MapMeta && ((MapMeta) meta).hasMapView()) {
                m.put("map", Integer.valueOf(((MapMeta) meta).getMapId()));
            }
            out.put("meta", m);
        }
        return out;
    }

    /** Rebuilds a stack from {@link #serialize()}; a map id is looked up on the running server. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            type = Material.AIR;
        }
        int amount = map.get("amount") instanceof Number ? ((Number) map.get("amount")).intValue() : 1;
        short damage = map.get("damage") instanceof Number ? ((Number) map.get("damage")).shortValue() : 0;
        ItemStack item = new ItemStack(type, amount, damage);
        Object raw = map.get("meta");
        if (raw instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) raw;
            ItemMeta meta = m.containsKey("map") || isMap(type) ? new MapMeta() : new ItemMeta();
            if (m.get("name") != null) {
                meta.setDisplayName(String.valueOf(m.get("name")));
            }
            if (m.get("lore") instanceof List) {
                List<String> lore = new ArrayList<String>();
                for (Object line : (List<Object>) m.get("lore")) {
                    lore.add(String.valueOf(line));
                }
                meta.setLore(lore);
            }
            if (m.get("flags") instanceof List) {
                for (Object f : (List<Object>) m.get("flags")) {
                    meta.addItemFlags(ItemFlag.valueOf(String.valueOf(f)));
                }
            }
            if (m.get("map") instanceof Number) {
                ((MapMeta) meta).setMapId(((Number) m.get("map")).intValue());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static boolean isMap(Material type) {
        return type == Material.FILLED_MAP || type == Material.MAP;
    }
}
