// Stand-in for the guild leaderboard (guildresearch): the players sorted by reputation, highest first.
package com.griffdev.guildresearch.leaderboard;

import com.griffdev.guildresearch.data.GuildPlayerData;

import java.util.Comparator;
import java.util.List;

public final class LeaderboardManager {
    public record LeaderboardEntry(String playerName, int reputation, GuildPlayerData.Rank rank) {}

    private LeaderboardManager() {}

    /** Ties keep the file's order. */
    public static List<LeaderboardEntry> getSnapshot() {
        return GuildPlayerData.PLAYERS.values().stream()
                .sorted(Comparator.comparingInt((GuildPlayerData.PlayerEntry e) -> e.reputation).reversed())
                .map(e -> new LeaderboardEntry(e.name, e.reputation, e.rank))
                .toList();
    }
}
