package com.lannenia;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Goes through Vault's economy provider; without Vault, or without a provider, it is unavailable.
 */
public class VaultEconomyHook {

    /**
     * Null when unavailable; has, withdraw and deposit may only be called after isAvailable()
     * returns true.
     */
    private final Economy economy;

    private VaultEconomyHook(Economy economy) {
        this.economy = economy;
    }

    public static VaultEconomyHook setup(SmeltPickupPlugin plugin) {
        // Vault's classes are only touched once the plugin is known to be present.
        if (!plugin.isPluginDetected("Vault")) {
            return new VaultEconomyHook(null);
        }

        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);

        // The provider is taken once here; one registered later is not seen until setup runs
        // again.
        return new VaultEconomyHook(registration == null ? null : registration.getProvider());
    }

    public boolean isAvailable() {
        return economy != null;
    }

    public boolean has(Player player, double amount) {
        return economy.has(player, amount);
    }

    public void withdraw(Player player, double amount) {
        economy.withdrawPlayer(player, amount);
    }

    public void deposit(Player player, double amount) {
        economy.depositPlayer(player, amount);
    }
}
