// Stand-in economy (stubs/): balances in memory, registered by the host as the Vault economy and
// handed to the EssentialsX stand-in.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<UUID, Double>();

    public MemoryEconomy() {
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId());
    }

    public synchronized double balance(UUID player) {
        Double b = balances.get(player);
        return b == null ? 0D : b;
    }

    /** Adds the amount (a negative one takes); false, and no change, when less than nothing would be left. */
    public synchronized boolean change(UUID player, double amount) {
        double balance = balance(player);
        if (balance + amount < 0) {
            return false;
        }
        balances.put(player, balance + amount);
        return true;
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, false, "Cannot withdraw a negative amount");
        }
        if (!change(player.getUniqueId(), -amount)) {
            return new EconomyResponse(amount, balance, false, "Insufficient funds");
        }
        return new EconomyResponse(amount, balance - amount, true, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, false, "Cannot deposit a negative amount");
        }
        change(player.getUniqueId(), amount);
        return new EconomyResponse(amount, balance + amount, true, null);
    }

    @Override
    public String currencyNamePlural() {
        // The plural currency name is fixed here, while under Vault it comes from whichever
        // economy plugin provides the service.
        return "dollars";
    }
}
