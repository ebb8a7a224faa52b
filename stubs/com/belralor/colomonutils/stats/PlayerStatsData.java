// Stand-in for the player stats store (colomonutils): raw stat values per player and the leaderboard sorted from them.
package com.belralor.colomonutils.stats;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class PlayerStatsData {
    /** Player to (stat key to raw value). */
    public static final Map<UUID, Map<String, Long>> STATS = new LinkedHashMap<>();

    public static PlayerStatsData get(MinecraftServer server) {
        return new PlayerStatsData();
    }

    public long getStat(UUID player, StatKey key) {
        return STATS.getOrDefault(player, Map.of()).getOrDefault(key.key(), 0L);
    }

    /** Players holding a value for the key, highest first; ties keep the file's order. */
    public List<Map.Entry<UUID, Long>> getLeaderboard(StatKey key, int limit) {
        return STATS.entrySet().stream()
                .filter(e -> e.getValue().containsKey(key.key()))
                .map(e -> Map.entry(e.getKey(), e.getValue().get(key.key())))
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(limit)
                .toList();
    }
}
