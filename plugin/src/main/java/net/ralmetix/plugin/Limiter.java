/*
 * Rate-limits upgrade attempts per player with a sliding window of timestamps keyed by UUID.
 * record appends the current time; remaining drops timestamps older than the window and, once the
 * count reaches the limit, reports the seconds until the oldest one expires. Limit and window are
 * read from the config on every call.
 */
package net.ralmetix.plugin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Лимит попыток на игрока: не больше attempt-limit прокруток в attempt-window-seconds сек. */
public final class Limiter {

    private final UpgraderPlugin plugin;
    /**
     * Oldest timestamp sits at the front; old entries are pruned only when remaining runs for that
     * player.
     */
    private final Map<UUID, Deque<Long>> attempts = new HashMap<>();

    public Limiter(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /** Сколько секунд ждать до следующей попытки или 0, если можно пробовать прямо сейчас. */
    public int remaining(Player player) {
        if (player.hasPermission("upgrader.bypass")) return 0;
        int limit = plugin.getConfig().getInt("attempt-limit", 5);
        long windowMs = plugin.getConfig().getInt("attempt-window-seconds", 60) * 1000L;
        // A non-positive limit or window turns limiting off.
        if (limit <= 0 || windowMs <= 0) return 0;
        Deque<Long> times = attempts.get(player.getUniqueId());
        if (times == null) return 0;
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() >= windowMs) times.removeFirst();
        if (times.size() < limit) return 0;
        // Rounds up to whole seconds, at least 1, e.g. the oldest 59 500 ms old in a 60 s window
        // gives (500 + 999) / 1000 = 1.
        return (int) Math.max(1, (times.peekFirst() + windowMs - now + 999) / 1000);
    }

    public void record(Player player) {
        attempts.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>())
                .addLast(System.currentTimeMillis());
    }
}
