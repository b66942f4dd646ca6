/*
 * Connects the plugin to an economy provider registered in Bukkit's services manager and calls its
 * balance check, withdrawal and formatting methods by reflection, so neither economy API is needed
 * at compile time. setupEconomy tries the BigDecimal-based interface first, then the double-based
 * one, and caches the provider, three Method handles and a flag recording which argument shape
 * they take. hasEconomy retries the lookup while nothing is hooked, so a provider registered after
 * setup is still found. has, withdraw and format choose arguments from that flag and turn
 * reflective failures into false or a plain two-decimal string.
 */
package net.ralmetix.plugin;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Опциональный мост в Vault/VaultUnlocked. Работает через рефлексию,
 * поэтому плагин не привязан к этим API.
 */
public final class Hooks {

    private final UpgraderPlugin plugin;
    /**
     * Provider instance; null means no economy is hooked, and every public method checks it before
     * calling a cached Method.
     */
    private Object economy;
    /**
     * True when the provider came from the vault2 interface, selecting (String, UUID, BigDecimal)
     * arguments instead of (OfflinePlayer, double).
     */
    private boolean vaultUnlocked;

    private Method hasMethod;
    private Method withdrawMethod;
    /**
     * May stay null when the interface has no matching format method; format() then uses its own
     * fallback.
     */
    private Method formatMethod;

    public Hooks(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        setupEconomy();
    }

    private void setupEconomy() {
        // Once hooked, later calls do no lookup at all.
        if (economy != null) return;
        // Order matters: when both interfaces have providers, the first one found wins and the
        // loop returns.
        String[] interfaces = {
                "net.milkbowl.vault2.economy.Economy",
                "net.milkbowl.vault.economy.Economy"
        };
        for (String name : interfaces) {
            try {
                // An absent interface throws ClassNotFoundException, which the catch below
                // swallows so the loop moves to the next name.
                Class<?> cls = Class.forName(name, true, plugin.getClass().getClassLoader());
                RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(cls);
                // Interface is present but nobody registered a provider for it, so try the next
                // one.
                if (rsp == null) continue;

                Object provider = rsp.getProvider();
                boolean v2 = name.contains("vault2");
                Method has;
                Method withdraw;
                Method format = null;
                if (v2) {
                    // Vault2/VaultUnlocked: has/withdraw с BigDecimal
                    has = cls.getMethod("has", String.class, UUID.class, BigDecimal.class);
                    withdraw = cls.getMethod("withdraw", String.class, UUID.class, BigDecimal.class);
                    // format is optional; has and withdraw are not, since their
                    // NoSuchMethodException reaches the outer catch.
                    try {
                        format = cls.getMethod("format", BigDecimal.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                } else {
                    // Vault: has/withdrawPlayer с double
                    has = cls.getMethod("has", OfflinePlayer.class, double.class);
                    withdraw = cls.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
                    try {
                        format = cls.getMethod("format", double.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                // Fields are assigned only after every required method was found, so a failed
                // attempt leaves the object unhooked.
                this.economy = provider;
                this.vaultUnlocked = v2;
                this.hasMethod = has;
                this.withdrawMethod = withdraw;
                this.formatMethod = format;
                plugin.getLogger().info("Economy hooked: " + (vaultUnlocked ? "VaultUnlocked (Vault 2)" : "Vault"));
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean hasEconomy() {
        // Lazy retry on each call while unhooked.
        if (economy == null) setupEconomy();
        return economy != null;
    }

    public boolean has(Player player, double amount) {
        if (!hasEconomy()) return false;
        try {
            Object result;
            if (vaultUnlocked) {
                // The plugin name goes in as the first String argument; BigDecimal.valueOf uses
                // the double's shortest decimal form, so 12.5 becomes exactly 12.5.
                result = hasMethod.invoke(economy, plugin.getName(), player.getUniqueId(), BigDecimal.valueOf(amount));
            } else {
                result = hasMethod.invoke(economy, player, amount);
            }
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            plugin.getLogger().warning("Balance check failed: " + t);
            return false;
        }
    }

    public boolean withdraw(Player player, double amount) {
        // Withdrawal checks the balance first and returns false without calling withdraw when
        // funds are short.
        if (!hasEconomy()) return false;
        try {
            Object result;
            if (vaultUnlocked) {
                // The same BigDecimal is used for both the check and the withdrawal.
                BigDecimal bd = BigDecimal.valueOf(amount);
                Object ok = hasMethod.invoke(economy, plugin.getName(), player.getUniqueId(), bd);
                if (!Boolean.TRUE.equals(ok)) return false;
                result = withdrawMethod.invoke(economy, plugin.getName(), player.getUniqueId(), bd);
            } else {
                Object ok = hasMethod.invoke(economy, player, amount);
                if (!Boolean.TRUE.equals(ok)) return false;
                result = withdrawMethod.invoke(economy, player, amount);
            }
            if (result == null) return false;
            // transactionSuccess is resolved on the result's runtime class; if it is missing, the
            // exception is caught below and the withdrawal reports false.
            Object success = result.getClass().getMethod("transactionSuccess").invoke(result);
            return Boolean.TRUE.equals(success);
        } catch (Throwable t) {
            plugin.getLogger().warning("Withdrawal failed: " + t);
            return false;
        }
    }

    public String format(double amount) {
        // Unlike has and withdraw, this does not trigger a lookup; Locale.US keeps a dot
        // separator, so 3.14159 becomes "3.14".
        if (economy == null || formatMethod == null) {
            return String.format(Locale.US, "%.2f", amount);
        }
        try {
            Object out = vaultUnlocked
                    ? formatMethod.invoke(economy, BigDecimal.valueOf(amount))
                    : formatMethod.invoke(economy, amount);
            // A null return from the provider also falls back to the two-decimal form.
            return out != null ? String.valueOf(out) : String.format(Locale.US, "%.2f", amount);
        } catch (Throwable t) {
            return String.format(Locale.US, "%.2f", amount);
        }
    }
}
