package com.ixvilix.trademaster.util;

import org.bukkit.entity.Player;

/**
 * Vanilla experience math and a level-resetting set operation.
 */
public final class ExpUtil {

    private ExpUtil() {
    }

    /** Experience points required to reach the next level from {@code level}. */
    public static int expAtLevel(int level) {
        // The cost to level up from a given level: level 15 costs 37, level 16 costs 42 and level
        // 31 costs 121.
        if (level <= 15)
            return 2 * level + 7;
        if (level <= 30)
            return 5 * level - 38;
        return 9 * level - 158;
    }

    /** Total experience points required to have reached {@code level}. */
    public static int totalExpForLevel(int level) {
        if (level <= 0)
            return 0;
        // At level 16 this is 256 + 96 = 352, and level 17 gives 394, which is 352 + 42.
        if (level <= 16)
            return (level * level) + (6 * level);
        if (level <= 31)
            return (int) ((2.5D * level * level) - (40.5D * level) + 360.0D);
        return (int) ((4.5D * level * level) - (162.5D * level) + 2220.0D);
    }

    /** The player's total experience points. */
    public static int getExp(Player p) {
        int level = p.getLevel();
        // Adds the fractional bar progress times the current level's cost, rounded.
        int total = totalExpForLevel(level) + Math.round(p.getExp() * expAtLevel(level));
        return Math.max(0, total);
    }

    /** Set the player's total experience to exactly {@code amount} points. */
    public static void setExp(Player p, int amount) {
        if (amount < 0)
            amount = 0;
        // Clears level, bar and total before giving, so amount becomes the player's whole
        // experience.
        p.setExp(0f);
        p.setLevel(0);
        p.setTotalExperience(0);
        p.giveExp(amount);
    }

    public static void give(Player p, int amount) {
        if (amount <= 0)
            return;
        p.giveExp(amount);
    }

    /** Take exactly {@code amount} points; false (and no change) if lacking. */
    public static boolean take(Player p, int amount) {
        // A non-positive amount succeeds without changing anything.
        if (amount <= 0)
            return true;
        int have = getExp(p);
        if (have < amount)
            return false;
        setExp(p, have - amount);
        return true;
    }

    /** Whole levels the player currently has. */
    public static int levelsAvailable(Player p) {
        return p.getLevel();
    }

    /** Points corresponding to a whole number of levels. */
    public static int pointsForLevels(int levels) {
        return totalExpForLevel(Math.max(0, levels));
    }
}
