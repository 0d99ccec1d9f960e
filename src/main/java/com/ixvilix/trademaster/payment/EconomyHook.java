/*
 * Bridges balance checks and money transfers to whichever server economy can be reached by
 * reflection: a registered Vault Economy provider, or the static EssentialsX economy API. setup
 * picks a backend and caches the Method handles it resolves. After that, balance, has, withdraw
 * and deposit dispatch on which of economy (Vault) or essEconomy (Essentials) is non-null, with
 * Vault tried first. Before a successful setup, enabled() is false, currencyName returns "$",
 * balance returns 0, and money calls return true only for non-positive amounts.
 */
package com.ixvilix.trademaster.payment;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Thin, reflection based bridge to the server economy. Supports Vault
 * and EssentialsX' own API as a fallback, without hard dependencies on either.
 */
public class EconomyHook {

    /**
     * Stays "none" until a setup succeeds, then holds "Vault" or "EssentialsX".
     */
    private String backend = "none";

    /**
     * Vault provider instance; when non-null it is the receiver of every v* method and takes
     * precedence over Essentials in each money call.
     */
    private Object economy;
    /**
     * vHas may stay null after a successful setup, in which case has() falls back to other checks;
     * the other three are required.
     */
    private Method vBalance, vHas, vWithdraw, vDeposit;
    private Method vCurrencyName;
    /**
     * Resolves EconomyResponse.transactionSuccess, used to read the outcome of Vault withdrawals
     * and deposits; when null, any call that does not throw counts as success.
     */
    private Method vSuccess;

    /**
     * Essentials economy class whose static methods are invoked with a null receiver; non-null
     * means Essentials is the active backend.
     */
    private Class<?> essEconomy;
    private Method eBalance, eHas, eSubtract, eAdd;

    /**
     * A null preference is treated as "auto"; "none", "off" or "false" disable the economy, and
     * "vault", "essentials" or "essentialsx" force one backend. Any other value tries Vault and
     * probes Essentials only if Vault fails, because of the short-circuit.
     */
    public boolean setup(String preferred) {
        String p = preferred == null ? "auto" : preferred.trim().toLowerCase(Locale.US);
        if (p.equals("none") || p.equals("off") || p.equals("false")) {
            return false;
        }
        if (p.equals("vault")) {
            return setupVault();
        }
        if (p.equals("essentials") || p.equals("essentialsx")) {
            return setupEssentials();
        }
        return setupVault() || setupEssentials();
    }

    public boolean enabled() {
        return economy != null || essEconomy != null;
    }

    public String backend() {
        return backend;
    }

    /**
     * Fetches the services manager and the Economy registration and provider, all by reflection,
     * so the server runs without Vault on the classpath. Any Throwable, such as a missing Vault
     * class, yields false with economy cleared.
     */
    private boolean setupVault() {
        try {
            Class<?> econClass = Class.forName("net.milkbowl.vault.economy.Economy");
            Object sm = Bukkit.getServer().getClass().getMethod("getServicesManager").invoke(Bukkit.getServer());
            Method getRegistration = sm.getClass().getMethod("getRegistration", Class.class);
            Object reg = getRegistration.invoke(sm, econClass);
            if (reg == null) {
                return false;
            }
            Method getProvider = reg.getClass().getMethod("getProvider");
            economy = getProvider.invoke(reg);
            if (economy == null) {
                return false;
            }
            Class<?> ec = economy.getClass();
            // OfflinePlayer overloads are preferred over String (player name) overloads.
            vBalance = firstMethod(ec, "getBalance", OfflinePlayer.class, String.class);
            vHas = firstMethod(ec, "has", OfflinePlayer.class, String.class);
            vWithdraw = firstMethod(ec, "withdrawPlayer", OfflinePlayer.class, String.class);
            vDeposit = firstMethod(ec, "depositPlayer", OfflinePlayer.class, String.class);
            // Clearing economy keeps enabled() false when a required method is missing.
            if (vBalance == null || vWithdraw == null || vDeposit == null) {
                economy = null;
                return false;
            }
            // Currency name and response checking are optional extras; their absence does not fail
            // setup.
            try {
                vCurrencyName = ec.getMethod("currencyNamePlural");
            } catch (Throwable ignored) {
            }
            try {
                Class<?> resp = Class.forName("net.milkbowl.vault.economy.EconomyResponse");
                vSuccess = resp.getMethod("transactionSuccess");
            } catch (Throwable ignored) {
            }
            backend = "Vault";
            return true;
        } catch (Throwable ignored) {
            economy = null;
            return false;
        }
    }

    /**
     * The outer loop walks the parameter types in preference order, so an OfflinePlayer overload
     * wins over a String one whatever order getMethods returns. A method matches when it takes
     * just that type, or that type followed by a double; for example,
     * withdrawPlayer(OfflinePlayer, double) matches on its two-argument form.
     */
    private static Method firstMethod(Class<?> on, String name, Class<?>... params) {
        for (Class<?> p : params) {
            for (Method m : on.getMethods()) {
                if (!m.getName().equals(name)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                if (types.length >= 1 && types[0] == p && (types.length == 1 || (types.length == 2 && types[1] == double.class))) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Requires a loaded plugin named "Essentials", then tries the newer API class before the
     * legacy one. The first class providing balance, subtract and add wins, and hasEnough is
     * optional.
     */
    private boolean setupEssentials() {
        if (Bukkit.getPluginManager().getPlugin("Essentials") == null) {
            return false;
        }
        String[] candidates = new String[]{"net.ess3.api.Economy", "com.earth2me.essentials.api.Economy"};
        for (String n : candidates) {
            try {
                Class<?> c = Class.forName(n);
                Method mBal = essMethod(c, "getMoneyExact", 1);
                Method mHas = essMethod(c, "hasEnough", 2);
                Method mSub = essMethod(c, "subtract", 2);
                Method mAdd = essMethod(c, "add", 2);
                if (mBal == null || mSub == null || mAdd == null) {
                    continue;
                }
                essEconomy = c;
                eBalance = mBal;
                eHas = mHas;
                eSubtract = mSub;
                eAdd = mAdd;
                backend = "EssentialsX";
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Two-argument candidates must take a BigDecimal or double amount. A UUID-keyed overload is
     * returned at once, and otherwise the last String-keyed one found is kept. For example, with
     * subtract(String, BigDecimal) and subtract(UUID, BigDecimal) both present, the UUID one is
     * used.
     */
    private static Method essMethod(Class<?> on, String name, int arity) {
        Method best = null;
        for (Method m : on.getMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            if (types.length != arity) {
                continue;
            }
            if (arity == 2 && types[1] != BigDecimal.class && types[1] != double.class) {
                continue;
            }
            if (types[0] == UUID.class) {
                return m;
            }
            if (types[0] == String.class) {
                best = m;
            }
        }
        return best;
    }

    /**
     * Passes the player in the form the resolved overload's first parameter expects.
     */
    private Object essArg(Method m, Player player) {
        return m.getParameterTypes()[0] == UUID.class ? player.getUniqueId() : player.getName();
    }

    private Object essAmount(Method m, double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 arrives as 0.1 rather than its
        // long binary expansion.
        return m.getParameterTypes()[1] == BigDecimal.class ? BigDecimal.valueOf(amount) : Double.valueOf(amount);
    }

    /**
     * Prefers Vault's plural currency name when it is non-blank, then the Essentials currency
     * symbol read from its settings, and otherwise falls back to "$".
     */
    public String currencyName() {
        if (vCurrencyName != null) {
            try {
                Object n = vCurrencyName.invoke(economy);
                if (n != null && !String.valueOf(n).trim().isEmpty()) {
                    return String.valueOf(n);
                }
            } catch (Throwable ignored) {
            }
        }
        if (essEconomy != null) {
            try {
                Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
                Object settings = ess.getClass().getMethod("getSettings").invoke(ess);
                Object symbol = settings.getClass().getMethod("getCurrencySymbol").invoke(settings);
                return symbol == null || String.valueOf(symbol).trim().isEmpty() ? "$" : String.valueOf(symbol);
            } catch (Throwable ignored) {
                return "$";
            }
        }
        return "$";
    }

    public double balance(Player p) {
        if (economy != null) {
            try {
                // A Player is also an OfflinePlayer, so it can be passed directly unless the
                // overload wants the name.
                Object arg = vBalance.getParameterTypes()[0] == String.class ? p.getName() : p;
                Object res = vBalance.invoke(economy, arg);
                return ((Number) res).doubleValue();
            } catch (Throwable t) {
                // Any reflection or provider failure reads as a zero balance.
                return 0D;
            }
        }
        if (essEconomy != null) {
            try {
                Object res = eBalance.invoke(null, essArg(eBalance, p));
                return res instanceof Number ? ((Number) res).doubleValue() : 0D;
            } catch (Throwable t) {
                return 0D;
            }
        }
        return 0D;
    }

    public boolean has(Player p, double amount) {
        // Non-positive amounts always count as affordable.
        if (amount <= 0D) {
            return true;
        }
        if (economy != null && vHas != null) {
            try {
                Object arg = vHas.getParameterTypes()[0] == String.class ? p.getName() : p;
                Object res = vHas.invoke(economy, arg, amount);
                // A definite false from Vault is returned as-is; only a thrown error falls through
                // to the later checks.
                return Boolean.TRUE.equals(res);
            } catch (Throwable t) {
                // fall through to balance check
            }
        }
        if (essEconomy != null && eHas != null) {
            try {
                Object res = eHas.invoke(null, essArg(eHas, p), essAmount(eHas, amount));
                return Boolean.TRUE.equals(res);
            } catch (Throwable t) {
                // fall through
            }
        }
        // Last resort, which compares the raw balance; for example, a balance of 12.5 and an
        // amount of 10 gives true.
        return balance(p) >= amount;
    }

    public boolean withdraw(Player p, double amount) {
        if (amount <= 0D) {
            return true;
        }
        // Checking funds first means an insufficient balance fails before any debit is attempted.
        if (!has(p, amount)) {
            return false;
        }
        if (economy != null) {
            return vault(vWithdraw, p, amount);
        }
        if (essEconomy != null) {
            try {
                eSubtract.invoke(null, essArg(eSubtract, p), essAmount(eSubtract, amount));
                // The Essentials result is not inspected; the call succeeds unless it throws.
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    public boolean deposit(Player p, double amount) {
        if (amount <= 0D) {
            return true;
        }
        if (economy != null) {
            return vault(vDeposit, p, amount);
        }
        if (essEconomy != null) {
            try {
                eAdd.invoke(null, essArg(eAdd, p), essAmount(eAdd, amount));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by withdraw and deposit; a null method means the operation was not resolved and
     * fails.
     */
    private boolean vault(Method m, Player p, double amount) {
        if (m == null) {
            return false;
        }
        try {
            Object arg = m.getParameterTypes()[0] == String.class ? p.getName() : p;
            Object res = m.invoke(economy, arg, amount);
            if (vSuccess != null && res != null) {
                return Boolean.TRUE.equals(vSuccess.invoke(res));
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
