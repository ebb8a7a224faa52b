// Stand-in for the event leaderboards (colomonutils): the events, a player's score in one, and its board sorted by score.
package com.belralor.colomonutils.stats.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class EventLeaderboardManager {
    public static final List<EventLeaderboard> EVENTS = new ArrayList<>();

    private EventLeaderboardManager() {}

    public static List<EventLeaderboard> getAll(MinecraftServer server) {
        return EVENTS;
    }

    public static long getPlayerDelta(MinecraftServer server, EventLeaderboard event, UUID player) {
        return event.scores.getOrDefault(player, 0L);
    }

    /** Players with a score, highest first; ties keep the file's order. */
    public static List<Map.Entry<UUID, Long>> getLeaderboard(MinecraftServer server, EventLeaderboard event, int limit) {
        return event.scores.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(limit)
                .toList();
    }
}
