// Stand-in for the level caps (levelcap): each player's cap, -1 (no cap) for a player without one.
package com.griffdev.levelcap.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class LevelCapSavedData {
    public static final Map<UUID, Integer> CAPS = new HashMap<>();

    public static LevelCapSavedData get(MinecraftServer server) {
        return new LevelCapSavedData();
    }

    public int getLevelCap(UUID player) {
        return CAPS.getOrDefault(player, -1);
    }
}
