// Stand-in for the Bukkit API (stubs/): a small colour palette of our own for map pixels.
package org.bukkit.map;

public final class MapPalette {

    /** RGB of each palette index; index 0 is transparent and never matched. */
    private static final int[] COLORS = {
        0x000000, // 0 transparent
        0xFFFFFF, // 1 white
        0x000000, // 2 black
        0xA0A0A0, // 3 light gray
        0x707070, // 4 gray
        0x404040, // 5 dark gray
        0xD03030, // 6 red
        0xE08030, // 7 orange
        0xE0D040, // 8 yellow
        0x40C040, // 9 green
        0x206020, // 10 dark green
        0x40C0C0, // 11 cyan
        0x4060D0, // 12 blue
        0x203080, // 13 dark blue
        0x9040C0, // 14 purple
        0xE080B0, // 15 pink
        0x805030, // 16 brown
    };

    private MapPalette() {
    }

    /** The index of the nearest palette colour. */
    public static byte matchColor(int r, int g, int b) {
        int best = 1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 1; i < COLORS.length; i++) {
            int dr = r - ((COLORS[i] >> 16) & 0xFF);
            int dg = g - ((COLORS[i] >> 8) & 0xFF);
            int db = b - (COLORS[i] & 0xFF);
            long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return (byte) best;
    }

    /** ARGB of a palette index, fully transparent for index 0 and unknown indices. */
    public static int toArgb(byte index) {
        int i = index & 0xFF;
        return i == 0 || i >= COLORS.length ? 0 : 0xFF000000 | COLORS[i];
    }
}
