/*
 * Turns a list of item stacks into one text string and back, for storing or sending trade
 * contents. toBase64 writes a YAML document with a count and one entry per non-empty index, gzips
 * its UTF-8 bytes and Base64-encodes them; fromBase64 reverses each step. describe and countItems
 * summarise a list for display.
 */
package com.ixvilix.trademaster.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Serializes item stacks to a gzip-compressed Base64 string through Bukkit's
 * YamlConfiguration.
 */
public final class ItemSerializer {

    private ItemSerializer() {
    }

    /** Encode a list of stacks to a compact Base64 string. */
    public static String toBase64(List<ItemStack> items) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            int n = items == null ? 0 : items.size();
            // Entries are keyed i0, i1 and so on by their original index, and empty stacks are
            // left out, so the indexes may have gaps.
            yaml.set("n", n);
            for (int i = 0; i < n; i++) {
                ItemStack it = items.get(i);
                if (!Compat.isEmpty(it)) {
                    yaml.set("i" + i, it);
                }
            }
            String data = yaml.saveToString();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(raw);
            gz.write(data.getBytes("UTF-8"));
            // Closing before reading raw writes the gzip trailer; without it the output could not
            // be fully decompressed.
            gz.close();
            return Base64Util.encode(raw.toByteArray());
        } catch (Throwable t) {
            // Any failure yields an empty string, which fromBase64 reads back as an empty list.
            return "";
        }
    }

    /** Decode a Base64 string back to a list of stacks; unreadable data throws. */
    public static List<ItemStack> fromBase64(String b64) {
        List<ItemStack> out = new ArrayList<ItemStack>();
        if (b64 == null || b64.isEmpty())
            return out;
        try {
            byte[] bytes = Base64Util.decode(b64);
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int r;
            while ((r = gz.read(chunk)) != -1)
                buf.write(chunk, 0, r);
            gz.close();
            String data = new String(buf.toByteArray(), "UTF-8");
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(data);
            int n = yaml.getInt("n", 0);
            for (int i = 0; i < n; i++) {
                // Missing keys, from empty stacks skipped on write, come back null and are
                // dropped, so order is kept but gaps close.
                ItemStack it = yaml.getItemStack("i" + i);
                if (!Compat.isEmpty(it))
                    out.add(it);
            }
        } catch (Throwable t) {
            // Every failure, from bad Base64 through gzip to YAML, surfaces as one
            // IllegalArgumentException carrying the cause.
            throw new IllegalArgumentException("Unreadable item data (" + t + ")", t);
        }
        return out;
    }

    /** Human-readable summary ("2x Diamond, 1x Stick"), cut off after six entries. */
    public static String describe(List<ItemStack> items) {
        if (items == null || items.isEmpty())
            return "-";
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (ItemStack it : items) {
            if (Compat.isEmpty(it))
                continue;
            if (shown > 0)
                sb.append(", ");
            // Example with eight stacks: six entries are written, then the seventh iteration adds
            // ", ..." and stops.
            if (shown >= 6) {
                sb.append("...");
                break;
            }
            sb.append(it.getAmount()).append("x ").append(Compat.displayName(it));
            shown++;
        }
        // A list holding only empty stacks also gives "-".
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /**
     * Sums amounts rather than stacks, e.g. 2 diamonds plus 1 stick gives 3.
     */
    public static int countItems(List<ItemStack> items) {
        int n = 0;
        if (items != null)
            for (ItemStack it : items)
                if (!Compat.isEmpty(it))
                    n += it.getAmount();
        return n;
    }
}
