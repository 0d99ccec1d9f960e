package com.ixvilix.trademaster.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;

/** Colour codes, inventory titles and the formatting of amounts, dates and durations. */
public final class Text {

    private Text() {
    }

    /** Turns "&" colour codes into Minecraft colour codes. */
    public static String color(String s) {
        return s == null ? null : ChatColor.translateAlternateColorCodes('&', s);
    }

    public static List<String> color(List<String> lines) {
        List<String> out = new ArrayList<String>();
        if (lines != null) {
            for (String line : lines) out.add(color(line));
        }
        return out;
    }

    public static String strip(String s) {
        return s == null ? "" : ChatColor.stripColor(s);
    }

    /** An inventory title: coloured, and cut to the 32 characters that legacy clients take. */
    public static String title(String s) {
        String t = color(s == null ? "" : s);
        return Compat.isLegacy() && t.length() > 32 ? t.substring(0, 32) : t;
    }

    public static BigDecimal round(BigDecimal value, int decimals) {
        return value.setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
    }

    /** Plain text without exponent or trailing zeros: 0.00100 gives "0.001". */
    public static String amount(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public static String amount(double value) {
        return amount(BigDecimal.valueOf(value));
    }

    /** Two decimals: 5 gives "5.00". */
    public static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** 3725000 ms gives "1h 02m", 125000 ms gives "2m 05s", 9000 ms gives "9s". */
    public static String duration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        if (hours > 0) return String.format(Locale.US, "%dh %02dm", hours, minutes);
        if (minutes > 0) return String.format(Locale.US, "%dm %02ds", minutes, seconds % 60L);
        return seconds + "s";
    }

    /** Lines of at most width characters, each after the prefix; a longer word is split. */
    public static List<String> wrap(String prefix, String text, int width) {
        List<String> lines = new ArrayList<String>();
        if (text == null) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            while (word.length() > width) {
                if (line.length() > 0) {
                    lines.add(prefix + line);
                    line.setLength(0);
                }
                lines.add(prefix + word.substring(0, width));
                word = word.substring(width);
            }
            if (word.isEmpty()) continue;
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(prefix + line);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(prefix + line);
        return lines;
    }
}
