/*
 * Looks up a token plugin's API through reflection and offers balance, has, take and give over it.
 * setup() must run first: it checks that the plugin is loaded, tries each candidate class in turn,
 * gets its static getInstance singleton, and picks get, add and remove methods whose parameters
 * look like a player and an amount. It stores these only when all three are found. Later calls
 * convert the Player and the double amount to the chosen methods' parameter types, and return 0 or
 * false on failure instead of throwing.
 */
package com.ixvilix.trademaster.payment;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Bridge to TokenEnchant. Reflective so it works across API revisions and the plugin never
 * references TokenEnchant classes directly.
 */
public class TokenHook {

    /**
     * Tried in order; the first class that yields a non-null instance and all three methods wins.
     */
    private static final String[] API_CLASSES = {
            "me.vk2gpz.tokenenchant.api.TokenEnchantAPI",
            "me.vk2gpz.tokenenchant.TokenEnchantAPI"
    };

    /**
     * Stays null until setup succeeds, which is what enabled() tests.
     */
    private Object api;
    private Method get;
    private Method add;
    private Method remove;
    private String tokenName = "tokens";

    public boolean setup() {
        if (Bukkit.getPluginManager().getPlugin("TokenEnchant") == null) return false;
        for (String cn : API_CLASSES) {
            try {
                Class<?> cls = Class.forName(cn);
                Object inst;
                try {
                    // A class without a working static getInstance is skipped in favour of the
                    // next name.
                    inst = cls.getMethod("getInstance").invoke(null);
                } catch (Throwable t) {
                    continue;
                }
                if (inst == null) continue;

                Method g = pick(cls, "getTokens", 1);
                Method a = pick(cls, "addTokens", 2);
                Method r = pick(cls, "removeTokens", 2);
                // Two-argument forms are preferred; forms with a trailing String argument are used
                // only when none is found.
                if (a == null) a = pick(cls, "addTokens", 3);
                if (r == null) r = pick(cls, "removeTokens", 3);
                if (g == null || a == null || r == null) continue;

                this.api = inst;
                this.get = g;
                this.add = a;
                this.remove = r;
                // Must follow the api assignment, because readTokenName invokes the name getters
                // on api.
                readTokenName(cls);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public boolean enabled() { return api != null; }

    public String tokenName() { return tokenName; }

    private void readTokenName(Class<?> cls) {
        for (String m : new String[]{"getTokenNamePlural", "getTokenName"}) {
            try {
                Object v = cls.getMethod(m).invoke(api);
                // A null or blank result falls through to the next getter; if every getter fails,
                // the default "tokens" stays.
                if (v != null && !String.valueOf(v).trim().isEmpty()) {
                    this.tokenName = String.valueOf(v);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A match whose first parameter is exactly Player or OfflinePlayer returns at once; otherwise
     * the last match with a UUID, String or other Player supertype is kept.
     */
    private static Method pick(Class<?> cls, String name, int argc) {
        Method fallback = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != argc) continue;
            if (!isPlayerLike(p[0])) continue;
            if (argc >= 2 && !isNumeric(p[1])) continue;
            if (argc >= 3 && p[2] != String.class) continue;
            if (p[0] == Player.class || p[0] == OfflinePlayer.class) return m;
            fallback = m;
        }
        return fallback;
    }

    private static boolean isPlayerLike(Class<?> c) {
        // isAssignableFrom accepts Player and any supertype of it, such as OfflinePlayer or
        // Object.
        return c.isAssignableFrom(Player.class) || c == UUID.class || c == String.class;
    }

    private static boolean isNumeric(Class<?> c) {
        return c == double.class || c == int.class || c == long.class
                || c == float.class || c == BigDecimal.class
                || Number.class.isAssignableFrom(c);
    }

    private static Object playerArg(Method m, Player player) {
        Class<?> t = m.getParameterTypes()[0];
        if (t == UUID.class) return player.getUniqueId();
        if (t == String.class) return player.getName();
        return player;
    }

    private static Object amountArg(Method m, double amount) {
        Class<?> t = m.getParameterTypes()[1];
        // Narrowing casts truncate, so an amount of 2.9 passes as 2 to int or long parameters.
        if (t == int.class || t == Integer.class) return (int) amount;
        if (t == long.class || t == Long.class) return (long) amount;
        if (t == float.class || t == Float.class) return (float) amount;
        if (t == BigDecimal.class) return BigDecimal.valueOf(amount);
        return amount;
    }

    private static Object[] args(Method m, Player player, double amount) {
        if (m.getParameterTypes().length == 3) {
            // The constant String fills the third parameter that three-argument methods require.
            return new Object[]{playerArg(m, player), amountArg(m, amount), "TradeMaster"};
        }
        return new Object[]{playerArg(m, player), amountArg(m, amount)};
    }

    public double balance(Player player) {
        if (!enabled()) return 0;
        try {
            Object r = get.invoke(api, playerArg(get, player));
            // A null or non-numeric result counts as a zero balance.
            return r instanceof Number ? ((Number) r).doubleValue() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public boolean has(Player player, double amount) {
        // Zero or negative amounts always count as affordable.
        return amount <= 0 || balance(player) >= amount;
    }

    public boolean take(Player player, double amount) {
        if (amount <= 0) return true;
        // The balance is checked first, so a short balance fails here without calling remove.
        if (!enabled() || !has(player, amount)) return false;
        try {
            Object r = remove.invoke(api, args(remove, player, amount));
            // Only an explicit Boolean false counts as failure; void, null or other results count
            // as success.
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean give(Player player, double amount) {
        if (amount <= 0) return true;
        if (!enabled()) return false;
        try {
            Object r = add.invoke(api, args(add, player, amount));
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }
}
