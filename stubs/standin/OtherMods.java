// Stand-in for the other mods' data files (Pixelmon, colomonutils, levelcap, guildresearch, LuckPerms): reads each one's JSON from the world folder when the server starts.
package standin;

import com.belralor.colomonutils.command.fly.FlyPersistenceData;
import com.belralor.colomonutils.duty.DutyPersistenceData;
import com.belralor.colomonutils.stats.PlayerStatsData;
import com.belralor.colomonutils.stats.StatKey;
import com.belralor.colomonutils.stats.event.EventLeaderboard;
import com.belralor.colomonutils.stats.event.EventLeaderboardManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.griffdev.guildresearch.data.GuildPlayerData;
import com.griffdev.levelcap.data.LevelCapSavedData;
import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.pokedex.PokedexStorage;
import com.pixelmonmod.pixelmon.api.pokedex.Region;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.spawning.LegendarySpawner;
import com.pixelmonmod.pixelmon.spawning.PixelmonSpawning;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/**
 * Players are keyed by name (or by UUID text); a name stands for its offline-mode UUID. A missing
 * file means no data.
 */
public final class OtherMods {
    private static final Gson GSON = new Gson();

    private OtherMods() {}

    public static void load(MinecraftServer server) {
        Path world = server.getWorldPath();
        loadPixelmon(server, read(world.resolve("pixelmon.json"), new TypeToken<PixelmonFile>() {}));
        loadColomonutils(read(world.resolve("colomonutils.json"), new TypeToken<ColomonutilsFile>() {}));
        loadLevelCap(read(world.resolve("levelcap.json"), new TypeToken<Map<String, Integer>>() {}));
        loadGuildResearch(read(world.resolve("guildresearch.json"),
                new TypeToken<Map<String, GuildPlayerData.PlayerEntry>>() {}));
        if (ModList.get().isLoaded("luckperms"))
            loadLuckPerms(read(world.resolve("luckperms.json"), new TypeToken<Map<String, Map<String, String>>>() {}));
    }

    /** The UUID the key names: the key itself when it is one, else the offline-mode UUID of a player name. */
    public static UUID uuid(String key) {
        try {
            return UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + key).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static <T> T read(Path file, TypeToken<T> type) {
        try {
            return GSON.fromJson(Files.exists(file) ? Files.readString(file) : "{}", type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ─── pixelmon.json ───────────────────────────────────────────────────────
    // {"version": "9.2.10",
    //  "regions": [{"generationId": 1, "pokemon": ["Bulbasaur", "Pikachu"]}, ...],
    //  "legendarySpawner": {"nextSpawnInSeconds": 125, "lastSpawnSecondsAgo": 3725},
    //  "megaBossSpawner": {"nextSpawnInSeconds": 600},
    //  "players": {"Steve": {"party": [{"species": "Pikachu", "level": 50, "hp": 80, "maxHp": 95, "egg": false}, null],
    //                        "wins": 3, "losses": 2, "balance": 1234.56, "seen": ["Rattata"], "caught": ["Pikachu"]}}}
    // party: slots from 0, null for an empty slot. Caught species count as seen too. Spawn times count from the
    // server start; an absent spawner is no spawner, an absent lastSpawnSecondsAgo means it never spawned.

    private static final class PixelmonFile {
        String version = "";
        List<Region> regions = List.of();
        Spawner legendarySpawner, megaBossSpawner;
        Map<String, Trainer> players = Map.of();
    }

    private static final class Spawner {
        long nextSpawnInSeconds;
        Long lastSpawnSecondsAgo;
    }

    private static final class Trainer {
        List<Pokemon> party = List.of();
        int wins, losses;
        BigDecimal balance = BigDecimal.ZERO;
        Set<String> seen = Set.of(), caught = Set.of();
    }

    private static void loadPixelmon(MinecraftServer server, PixelmonFile f) {
        Pixelmon.version = f.version;
        Pixelmon.regions = f.regions;
        server.registryAccess().register(Region.REGISTRY, f.regions);
        PixelmonSpawning.legendarySpawner = spawner(f.legendarySpawner);
        PixelmonSpawning.megaBossSpawner = spawner(f.megaBossSpawner);
        Pixelmon.PARTIES.clear();
        Pixelmon.BANKS.clear();
        Pixelmon.DEXES.clear();
        f.players.forEach((player, t) -> {
            UUID id = uuid(player);
            Pixelmon.PARTIES.put(id, new PlayerPartyStorage(t.party, t.wins, t.losses));
            Pixelmon.BANKS.put(id, new BankAccount(t.balance));
            Pixelmon.DEXES.put(id, new PokedexStorage(t.seen, t.caught));
        });
    }

    private static LegendarySpawner spawner(Spawner s) {
        if (s == null) return null;
        long now = System.currentTimeMillis();
        return new LegendarySpawner(now + s.nextSpawnInSeconds * 1000,
                s.lastSpawnSecondsAgo == null ? 0 : now - s.lastSpawnSecondsAgo * 1000);
    }

    // ─── colomonutils.json ───────────────────────────────────────────────────
    // {"statKeys": {"pokemon_caught": 1, "distance_walked": 100},      (stat key: display divisor)
    //  "onDuty": ["Steve"], "flying": ["Alex"],
    //  "stats": {"Steve": {"pokemon_caught": 42, "distance_walked": 12345}, "Alex": {"pokemon_caught": 50}},
    //  "events": [{"id": "summer", "state": "ACTIVE", "scores": {"Steve": 12, "Alex": 30}}]}
    // state: ACTIVE, ENDED or DELETED (default ACTIVE); scores are the points each player gained in the event.

    private static final class ColomonutilsFile {
        Map<String, Long> statKeys = Map.of();
        List<String> onDuty = List.of(), flying = List.of();
        Map<String, Map<String, Long>> stats = Map.of();
        List<EventFile> events = List.of();
    }

    private static final class EventFile {
        String id;
        EventLeaderboard.State state = EventLeaderboard.State.ACTIVE;
        Map<String, Long> scores = Map.of();
    }

    private static void loadColomonutils(ColomonutilsFile f) {
        StatKey.KEYS.clear();
        f.statKeys.forEach((key, divisor) -> StatKey.KEYS.put(key, new StatKey(key, divisor)));
        DutyPersistenceData.ON_DUTY.clear();
        f.onDuty.forEach(player -> DutyPersistenceData.ON_DUTY.add(uuid(player)));
        FlyPersistenceData.FLYING.clear();
        f.flying.forEach(player -> FlyPersistenceData.FLYING.add(uuid(player)));
        PlayerStatsData.STATS.clear();
        f.stats.forEach((player, values) -> PlayerStatsData.STATS.put(uuid(player), values));
        EventLeaderboardManager.EVENTS.clear();
        for (EventFile e : f.events) {
            Map<UUID, Long> scores = new LinkedHashMap<>();
            e.scores.forEach((player, score) -> scores.put(uuid(player), score));
            EventLeaderboardManager.EVENTS.add(new EventLeaderboard(e.id, e.state, scores));
        }
    }

    // ─── levelcap.json ───────────────────────────────────────────────────────
    // {"Steve": 50, "Alex": -1}      (player: level cap; -1 or absent: no cap)

    private static void loadLevelCap(Map<String, Integer> f) {
        LevelCapSavedData.CAPS.clear();
        f.forEach((player, cap) -> LevelCapSavedData.CAPS.put(uuid(player), cap));
    }

    // ─── guildresearch.json ──────────────────────────────────────────────────
    // {"Steve": {"reputation": 120, "rank": "RESEARCHER"}, "Alex": {"reputation": 300, "rank": "EXPERT"}}
    // rank: NOVICE (default), APPRENTICE, RESEARCHER, EXPERT or MASTER; the leaderboard sorts by reputation.

    private static void loadGuildResearch(Map<String, GuildPlayerData.PlayerEntry> f) {
        GuildPlayerData.PLAYERS.clear();
        f.forEach((player, entry) -> {
            entry.name = player;
            GuildPlayerData.PLAYERS.put(uuid(player), entry);
        });
    }

    // ─── luckperms.json (read only when luckperms is loaded) ─────────────────
    // {"Steve": {"title": "Champion", "color": "§6"}}      (player: meta key to value; only listed players
    // are loaded users)

    private static void loadLuckPerms(Map<String, Map<String, String>> f) {
        Map<UUID, Map<String, String>> meta = new LinkedHashMap<>();
        f.forEach((player, values) -> meta.put(uuid(player), values));
        LuckPermsHost.register(meta);
    }
}
