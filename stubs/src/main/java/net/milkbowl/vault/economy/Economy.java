// Stand-in of the Vault economy API, written from what the Upgrader plug-in calls; not the real API.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
