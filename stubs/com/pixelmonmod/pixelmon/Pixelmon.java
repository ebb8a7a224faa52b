// Stand-in for the main class (Pixelmon): the version and the per-player data the other stand-ins answer from, filled by standin.OtherMods.
package com.pixelmonmod.pixelmon;

import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.pokedex.PokedexStorage;
import com.pixelmonmod.pixelmon.api.pokedex.Region;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Pixelmon {
    public static String version = "";
    public static List<Region> regions = List.of();
    public static final Map<UUID, PlayerPartyStorage> PARTIES = new HashMap<>();
    public static final Map<UUID, BankAccount> BANKS = new HashMap<>();
    public static final Map<UUID, PokedexStorage> DEXES = new HashMap<>();

    private Pixelmon() {}

    public static String getVersion() {
        return version;
    }
}
