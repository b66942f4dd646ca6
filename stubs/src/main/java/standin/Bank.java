// Stand-in of an economy plug-in: balances in memory, served through both the Vault and the
// VaultUnlocked economy APIs.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public final class Bank implements net.milkbowl.vault.economy.Economy, net.milkbowl.vault2.economy.Economy {
    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    public BigDecimal balance(UUID player) {
        return balances.getOrDefault(player, BigDecimal.ZERO);
    }

    public void setBalance(UUID player, BigDecimal amount) {
        balances.put(player, amount);
    }

    private boolean take(UUID player, BigDecimal amount) {
        if (balance(player).compareTo(amount) < 0) return false;
        balances.put(player, balance(player).subtract(amount));
        return true;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public net.milkbowl.vault.economy.EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // The response carries only success or failure here, while Vault's EconomyResponse also
        // reports the amount, the new balance and an error message.
        return new net.milkbowl.vault.economy.EconomyResponse(take(player.getUniqueId(), BigDecimal.valueOf(amount)));
    }

    @Override
    public String format(double amount) {
        return format(BigDecimal.valueOf(amount));
    }

    @Override
    public boolean has(String pluginName, UUID player, BigDecimal amount) {
        return balance(player).compareTo(amount) >= 0;
    }

    @Override
    public net.milkbowl.vault2.economy.EconomyResponse withdraw(String pluginName, UUID player, BigDecimal amount) {
        return new net.milkbowl.vault2.economy.EconomyResponse(take(player, amount));
    }

    @Override
    public String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " coins";
    }
}
