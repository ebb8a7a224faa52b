// Stand-in for the persisted fly flags (colomonutils): which players fly, filled by standin.OtherMods.
package com.belralor.colomonutils.command.fly;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class FlyPersistenceData {
    public static final Set<UUID> FLYING = new HashSet<>();

    public static FlyPersistenceData get(MinecraftServer server) {
        return new FlyPersistenceData();
    }

    public boolean isFlying(UUID player) {
        return FLYING.contains(player);
    }
}
