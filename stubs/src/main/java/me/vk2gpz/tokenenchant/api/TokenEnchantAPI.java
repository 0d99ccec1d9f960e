// Stand-in for the TokenEnchant API (stubs/): token balances in memory, the members TokenHook uses.
package me.vk2gpz.tokenenchant.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class TokenEnchantAPI {

    private static final TokenEnchantAPI INSTANCE = new TokenEnchantAPI();

    private final Map<UUID, Double> tokens = new HashMap<UUID, Double>();

    private TokenEnchantAPI() {
    }

    public static TokenEnchantAPI getInstance() {
        return INSTANCE;
    }

    public synchronized double getTokens(OfflinePlayer player) {
        Double t = tokens.get(player.getUniqueId());
        return t == null ? 0D : t;
    }

    public synchronized void addTokens(OfflinePlayer player, double amount) {
        tokens.put(player.getUniqueId(), getTokens(player) + amount);
    }

    /** Takes the tokens; false and no change when the balance is short. */
    public synchronized boolean removeTokens(OfflinePlayer player, double amount) {
        double t = getTokens(player);
        if (amount < 0 || t < amount) {
            return false;
        }
        tokens.put(player.getUniqueId(), t - amount);
        return true;
    }
}
