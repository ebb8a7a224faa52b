// Stand-in for the guild player data (guildresearch): each player's reputation and guild rank.
package com.griffdev.guildresearch.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class GuildPlayerData {
    public enum Rank { NOVICE, APPRENTICE, RESEARCHER, EXPERT, MASTER }

    public static final class PlayerEntry {
        public String name;
        public int reputation;
        public Rank rank = Rank.NOVICE;
    }

    public static final Map<UUID, PlayerEntry> PLAYERS = new LinkedHashMap<>();

    public static GuildPlayerData get(MinecraftServer server) {
        return new GuildPlayerData();
    }

    /** Null for a player without an entry. */
    public PlayerEntry getIfPresent(UUID player) {
        return PLAYERS.get(player);
    }
}
