// Stand-in of the VaultUnlocked (Vault 2) economy API, written from what the Upgrader plug-in calls; not the real API.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

public interface Economy {
    boolean has(String pluginName, UUID player, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID player, BigDecimal amount);

    String format(BigDecimal amount);
}
