// Stand-in of the VaultUnlocked (Vault 2) economy API, written from what the Upgrader plug-in calls; not the real API.
package net.milkbowl.vault2.economy;

public class EconomyResponse {
    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
