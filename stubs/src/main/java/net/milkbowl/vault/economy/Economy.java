// Stand-in for Vault's Economy, served by the stand-in Vault plugin: balances kept in memory by player id.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy is an interface; this class keeps its own in-memory balances, each starting at
 * 0.
 */
public class Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(false);
        }

        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false);
        }

        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(true);
    }
}
