// Stand-in for the storage access point (Pixelmon): a player's party; a player without data has an empty one.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.Pixelmon;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class StorageProxy {
    private StorageProxy() {}

    public static PlayerPartyStorage getPartyNow(ServerPlayer player) {
        return Pixelmon.PARTIES.getOrDefault(player.getUUID(), new PlayerPartyStorage(List.of(), 0, 0));
    }
}
