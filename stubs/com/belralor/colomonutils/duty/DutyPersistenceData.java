// Stand-in for the duty flags (colomonutils): which players are on duty, filled by standin.OtherMods.
package com.belralor.colomonutils.duty;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class DutyPersistenceData {
    public static final Set<UUID> ON_DUTY = new HashSet<>();

    public static DutyPersistenceData get(MinecraftServer server) {
        return new DutyPersistenceData();
    }

    public boolean isOnDuty(UUID player) {
        return ON_DUTY.contains(player);
    }
}
