// Stand-in for EssentialsX' economy API (stubs/): the static members EconomyHook binds, on the balances
// of the stand-in server's MemoryEconomy, so that Vault and EssentialsX move the same money.
package com.earth2me.essentials.api;

import java.math.BigDecimal;
import java.util.UUID;

import standin.MemoryEconomy;

public class Economy {

    private static MemoryEconomy accounts;

    private Economy() {
    }

    /** The host hands in the balances when the server starts. */
    public static void use(MemoryEconomy economy) {
        accounts = economy;
    }

    public static BigDecimal getMoneyExact(UUID player) {
        return BigDecimal.valueOf(accounts.balance(player));
    }

    public static boolean hasEnough(UUID player, BigDecimal amount) {
        return getMoneyExact(player).compareTo(amount) >= 0;
    }

    /** Takes the amount; throws, and changes nothing, when the balance is short. */
    public static void subtract(UUID player, BigDecimal amount) {
        if (!accounts.change(player, -amount.doubleValue())) {
            throw new IllegalArgumentException("Insufficient funds");
        }
    }

    public static void add(UUID player, BigDecimal amount) {
        accounts.change(player, amount.doubleValue());
    }
}
