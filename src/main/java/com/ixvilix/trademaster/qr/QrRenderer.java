package com.ixvilix.trademaster.qr;

import com.ixvilix.trademaster.util.Compat;
import com.ixvilix.trademaster.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Renders a payment request as something a player can scan: a map painted by a custom
 * renderer (item built via {@link Compat}), or chat / ASCII text lines.
 */
public final class QrRenderer {

    private QrRenderer() {}

    /** Give the player a map carrying the QR and lore describing the request. Returns success. */
    public static boolean giveMap(Player player, String data, String displayName, List<String> lore) {
        try {
            // Encoding failures land in the catch below and report false.
            QrCode qr = QrCode.encode(data, QrCode.Ecc.MEDIUM);
            MapView view = Bukkit.createMap(player.getWorld());
            if (view == null) return false;
            // Existing renderers are removed so only the Painter draws on this map.
            Compat.clearRenderers(view);
            view.addRenderer(new Painter(qr.toMatrix(2)));
            ItemStack item = Compat.mapItem(view);
            Compat.named(item, displayName, lore);
            Map<Integer, ItemStack> left = player.getInventory().addItem(item);
            // Leftovers mean the inventory had no room, so the map was not added and false is
            // returned.
            if (left != null && !left.isEmpty()) return false;
            player.updateInventory();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Build a chat rendering of the QR using vertical half blocks: one text line = two module rows.
     * Returns the lines (already with color codes).
     */
    public static List<String> toChat(String data, int quiet) {
        List<String> lines = new ArrayList<>();
        QrCode qr;
        try {
            qr = QrCode.encode(data, QrCode.Ecc.MEDIUM);
        } catch (Throwable t) {
            return lines;
        }
        // The matrix is square: one row per module, with the quiet border width passed as quiet.
        boolean[][] m = qr.toMatrix(quiet);
        int size = m.length;
        // Each text line covers rows y and y+1; with an odd size the last line has no row below,
        // so its lower half reads as light.
        for (int y = 0; y < size; y += 2) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < size; x++) {
                boolean top = m[y][x];
                boolean bottom = y + 1 < size && m[y + 1][x];
                // White glyph parts are light modules; the uncovered chat background shows as dark.
                if (!top && !bottom) {
                    sb.append("§f█");      // both light
                } else if (top && bottom) {
                    sb.append("§0█");      // both dark
                } else if (!top) {
                    sb.append("§f▀");      // upper light, lower dark
                } else {
                    sb.append("§f▄");      // upper dark, lower light
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /** Send the chat QR to a player, one line at a time (never a multi-line component). */
    public static void sendChat(Player player, String data, int quiet) {
        // An encoding failure yields an empty list, so nothing is sent.
        for (String line : toChat(data, quiet)) {
            player.sendMessage(line);
        }
    }

    /** Plain ASCII rendering (for consoles). */
    public static List<String> toAscii(String data, int quiet) {
        List<String> lines = new ArrayList<>();
        // Unlike toChat, encoding failures propagate to the caller.
        boolean[][] m = QrCode.encode(data, QrCode.Ecc.MEDIUM).toMatrix(quiet);
        for (boolean[] row : m) {
            StringBuilder sb = new StringBuilder();
            // Two characters per module keep the code roughly square in a monospace console.
            for (boolean cell : row) sb.append(cell ? "##" : "  ");
            lines.add(sb.toString());
        }
        return lines;
    }

    /** Short description like "v3 (29x29)". */
    public static String describe(String data) {
        try {
            QrCode qr = QrCode.encode(data, QrCode.Ecc.MEDIUM);
            return "v" + qr.version + " (" + qr.size + "x" + qr.size + ")";
        } catch (Throwable t) {
            return "n/a";
        }
    }

    private static final class Painter extends MapRenderer {

        private final boolean[][] matrix;
        private boolean painted;

        Painter(boolean[][] matrix) {
            // false makes the renderer non-contextual, so every viewer sees the same canvas.
            super(false);
            this.matrix = matrix;
        }

        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            // render is called repeatedly; the canvas keeps its pixels, so painting happens once.
            if (painted) return;
            painted = true;

            int size = matrix.length;
            // Largest whole scale that fits 128 pixels: a 33-module matrix gives scale 3 (99
            // pixels) and offset (128 - 99) / 2 = 14.
            int scale = Math.max(1, 128 / size);
            int offset = (128 - size * scale) / 2;
            byte white = Compat.mapColor(255, 255, 255);
            byte black = Compat.mapColor(0, 0, 0);

            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) canvas.setPixel(x, y, white);
            }
            for (int my = 0; my < size; my++) {
                for (int mx = 0; mx < size; mx++) {
                    if (!matrix[my][mx]) continue;
                    int px = offset + mx * scale;
                    int py = offset + my * scale;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int cx = px + dx;
                            int cy = py + dy;
                            // When size exceeds 128, scale stays 1 and the offset goes negative,
                            // so out-of-canvas pixels are skipped.
                            if (cx < 0 || cx >= 128 || cy < 0 || cy >= 128) continue;
                            canvas.setPixel(cx, cy, black);
                        }
                    }
                }
            }
        }
    }

    /** Lore for a QR item, as raw lines with '&' color codes. */
    public static List<String> defaultLore(String currency, String amountText, String fallbackDesc) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Moneda: &f" + currency);
        lore.add("&7Monto: &a" + amountText);
        // The description is wrapped at width 28 with "&8" as the color prefix.
        for (String s : Text.wrap("&8", fallbackDesc, 28)) {
            lore.add(s);
        }
        lore.add("&8Escanea el QR con tu wallet");
        return lore;
    }
}
