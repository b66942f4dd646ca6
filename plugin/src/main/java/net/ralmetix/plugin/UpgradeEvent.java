/*
 * Bukkit event describing one upgrade attempt: player, input stack, target material, count and
 * computed success chance, fired so other plugins' listeners can read it and veto it with
 * setCancelled. Every field except the cancel flag is final and set once in the constructor.
 * Bukkit requires the static getHandlerList alongside getHandlers, and both return the same list.
 */
package net.ralmetix.plugin;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Событие апгрейда предмета; другой плагин может его отменить.
 */
public class UpgradeEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance, as Bukkit's listener registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ItemStack input;
    private final Material target;
    private final int count;
    private final double chance;
    /**
     * Starts false; any listener may set it, and the last value written is what the firing code
     * reads.
     */
    private boolean cancelled;

    public UpgradeEvent(Player player, ItemStack input, Material target, int count, double chance) {
        this.player = player;
        this.input = input;
        this.target = target;
        this.count = count;
        this.chance = chance;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getInput() {
        return input;
    }

    public Material getTarget() {
        return target;
    }

    public int getCount() {
        return count;
    }

    /**
     * Шанс успеха, рассчитанный для этого апгрейда.
     */
    public double getChance() {
        return chance;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up by reflection when registering listeners for this event
     * type; without it, registration fails.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
