// Stand-in for Minecraft's PlayerList (Minecraft): the players online, in join order.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The live list; the launcher adds and removes players on it. */
    public List<ServerPlayer> getPlayers() { return players; }
}
