/*
 * Fills placeholder tokens in a scoreboard text template with values for one player, drawn from
 * optional mods. A mod's tokens are handled only when that mod is loaded and the template contains
 * one of its tokens. resolve runs four resolvers in a fixed order, and each one takes the string
 * the previous one returned. Leaderboard rank maps live in static fields that are rebuilt once per
 * server tick, so every player resolved in the same tick reuses one lookup per leaderboard. A
 * failure inside a token group is logged and leaves that group's remaining tokens untouched.
 */
package com.belralor.coloscoreboard.inserter;

import com.belralor.colomonutils.command.fly.FlyPersistenceData;
import com.belralor.colomonutils.duty.DutyPersistenceData;
import com.belralor.colomonutils.stats.PlayerStatsData;
import com.belralor.colomonutils.stats.StatKey;
import com.belralor.colomonutils.stats.event.EventLeaderboard;
import com.belralor.colomonutils.stats.event.EventLeaderboardManager;
import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.griffdev.guildresearch.data.GuildPlayerData;
import com.griffdev.guildresearch.leaderboard.LeaderboardManager;
import com.griffdev.levelcap.data.LevelCapSavedData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class SoftDepResolver {

    /**
     * No instances are created; every member is static.
     */
    private SoftDepResolver() {}

    /**
     * Tri-state flags: null until the first check, then the cached answer from the mod list, so
     * each mod is looked up once per run.
     */
    private static volatile Boolean coluAvail;
    private static volatile Boolean levelcapAvail;
    private static volatile Boolean lpAvail;
    private static volatile Boolean guildAvail;

    // ── Per-tick rank cache ───────────────────────────────────────────────────
    private static final Map<Object, Map<UUID, Integer>> RANK_CACHE = new HashMap<>();
    /**
     * Maps a player name to a 1-based guild leaderboard position, keyed by the names taken from
     * the snapshot entries; it is built lazily and reset to null together with the rank cache.
     */
    private static Map<String, Integer> guildPosByName = null;
    /**
     * The tick the caches belong to; starting at Long.MIN_VALUE makes the first call always see a
     * mismatch and start fresh.
     */
    private static long cacheTick = Long.MIN_VALUE;

    /**
     * Clears the rank maps and the guild position map whenever the server tick count differs from
     * the stored tick. It must run before either cache is read, or ranks from an earlier tick
     * would be reused.
     */
    private static void ensureCacheFresh(MinecraftServer server) {
        long t = server.getTickCount();
        if (t != cacheTick) {
            cacheTick = t;
            RANK_CACHE.clear();
            guildPosByName = null;
        }
    }

    /**
     * Turns an ordered leaderboard into a UUID-to-rank map with 1-based ranks. putIfAbsent keeps
     * the first, higher place when a UUID appears twice: for [A, B, A] the result is A=1, B=2.
     * Capacity is twice the size and at least 16, so all entries fit without a resize.
     */
    private static Map<UUID, Integer> toRankMap(List<Map.Entry<UUID, Long>> leaderboard) {
        Map<UUID, Integer> ranks = new HashMap<>(Math.max(16, leaderboard.size() * 2));
        for (int i = 0; i < leaderboard.size(); i++) {
            ranks.putIfAbsent(leaderboard.get(i).getKey(), i + 1);
        }
        return ranks;
    }

    /**
     * A player absent from the map gets "Unranked" instead of a number.
     */
    private static String rankOf(Map<UUID, Integer> ranks, UUID uuid) {
        Integer r = ranks.get(uuid);
        return r != null ? String.valueOf(r) : "Unranked";
    }

    /**
     * A template without any opening brace is returned at once. Each later check requires the mod
     * to be loaded and a cheap substring match, so a mod's data is only queried when its tokens
     * are present.
     */
    public static String resolve(String template, ServerPlayer player) {
        if (!template.contains("{")) return template;
        String s = template;
        if (isColuAvail() && (s.contains("{on_duty}") || s.contains("{flying}")
                || s.contains("{stat_") || s.contains("{event_score_") || s.contains("{event_rank_"))) {
            s = resolveBelralorUtils(s, player);
        }
        if (isLevelCapAvail() && s.contains("{level_cap}")) {
            s = resolveLevelCap(s, player);
        }
        if (isLpAvail() && s.contains("{lp_meta_")) {
            s = resolveLuckPerms(s, player);
        }
        if (isGuildAvail() && (s.contains("{guild_rep}") || s.contains("{guild_rank")
                || s.contains("{guild_lb_"))) {
            s = resolveGuildResearch(s, player);
        }
        return s;
    }

    /**
     * Handles duty, flight, per-stat value, per-stat rank and event leaderboard tokens. Without a
     * server there is nothing to query, and the string comes back unchanged.
     */
    private static String resolveBelralorUtils(String s, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return s;
        ensureCacheFresh(server);
        UUID uuid = player.getUUID();

        if (s.contains("{on_duty}")) {
            try {
                boolean onDuty = DutyPersistenceData.get(server).isOnDuty(uuid);
                s = s.replace("{on_duty}", String.valueOf(onDuty));
            } catch (Exception e) { warn("on_duty", player, e); }
        }

        if (s.contains("{flying}")) {
            try {
                boolean flying = FlyPersistenceData.get(server).isFlying(uuid);
                s = s.replace("{flying}", String.valueOf(flying));
            } catch (Exception e) { warn("flying", player, e); }
        }

        // Stat arguments — {stat_rank_<key>} resolved before {stat_<key>} to avoid partial match.
        if (s.contains("{stat_rank_")) {
            try {
                PlayerStatsData data = PlayerStatsData.get(server);
                int idx = 0;
                // Each matched token is replaced everywhere in s, and the search restarts at the
                // same index because that text is gone. An unknown key is stepped over by moving
                // past its closing brace, so it stays in the output.
                while ((idx = s.indexOf("{stat_rank_", idx)) != -1) {
                    int end = s.indexOf('}', idx);
                    if (end == -1) break;
                    String token = s.substring(idx, end + 1);
                    // For example, "{stat_rank_x}" yields the key "x".
                    String keyStr = s.substring(idx + 11, end); // strip "{stat_rank_" + "}"
                    StatKey sk = StatKey.fromKey(keyStr);
                    if (sk != null) {
                        // The full leaderboard (limit Integer.MAX_VALUE) is fetched once per key
                        // per tick and cached under "stat:" plus the key, so ranks for many
                        // players cost one fetch.
                        Map<UUID, Integer> ranks = RANK_CACHE.computeIfAbsent(
                                "stat:" + keyStr, k -> toRankMap(data.getLeaderboard(sk, Integer.MAX_VALUE)));
                        s = s.replace(token, rankOf(ranks, uuid));
                        continue;
                    }
                    idx = end + 1;
                }
            } catch (Exception e) { warn("stat_rank", player, e); }
        }

        // This pass also finds leftover "{stat_rank_" tokens, because they share the "{stat_"
        // prefix.
        if (s.contains("{stat_")) {
            try {
                PlayerStatsData data = PlayerStatsData.get(server);
                int idx = 0;
                while ((idx = s.indexOf("{stat_", idx)) != -1) {
                    // Skip {stat_rank_...} tokens left over with unresolvable keys.
                    if (s.startsWith("{stat_rank_", idx)) { idx++; continue; }
                    int end = s.indexOf('}', idx);
                    if (end == -1) break;
                    String token = s.substring(idx, end + 1);
                    String keyStr = s.substring(idx + 6, end); // strip "{stat_" + "}"
                    StatKey sk = StatKey.fromKey(keyStr);
                    if (sk != null) {
                        long raw = data.getStat(uuid, sk);
                        // The raw value is divided by the stat's display divisor using integer
                        // division, which truncates: a raw 12345 with divisor 100 shows "123".
                        long divisor = StatKey.displayDivisor(sk);
                        s = s.replace(token, String.valueOf(raw / divisor));
                        continue;
                    }
                    idx = end + 1;
                }
            } catch (Exception e) { warn("stat", player, e); }
        }

        // Only event boards that are not DELETED are considered. Tokens whose id matches no live
        // board are left in place.
        if (s.contains("{event_rank_") || s.contains("{event_score_")) {
            try {
                for (EventLeaderboard ev : EventLeaderboardManager.getAll(server)) {
                    if (ev.state == EventLeaderboard.State.DELETED) continue;
                    String id = ev.id;
                    String scoreToken = "{event_score_" + id + "}";
                    String rankToken  = "{event_rank_"  + id + "}";
                    // Boards whose id appears in neither token are skipped before the delta is
                    // fetched.
                    if (!s.contains(scoreToken) && !s.contains(rankToken)) continue;
                    // The score shown is the player's delta on that board; it is computed even
                    // when only the rank token is present.
                    long delta = EventLeaderboardManager.getPlayerDelta(server, ev, uuid);
                    if (s.contains(scoreToken)) s = s.replace(scoreToken, String.valueOf(delta));
                    if (s.contains(rankToken)) {
                        // Event rank maps are cached under "event:" plus the id, which keeps them
                        // apart from stat keys in the same map.
                        Map<UUID, Integer> ranks = RANK_CACHE.computeIfAbsent(
                                "event:" + id,
                                k -> toRankMap(EventLeaderboardManager.getLeaderboard(server, ev, Integer.MAX_VALUE)));
                        s = s.replace(rankToken, rankOf(ranks, uuid));
                    }
                }
            } catch (Exception e) { warn("event_leaderboard", player, e); }
        }

        return s;
    }

    private static String resolveLevelCap(String s, ServerPlayer player) {
        try {
            MinecraftServer server = player.getServer();
            if (server == null) return s;
            int cap = LevelCapSavedData.get(server).getLevelCap(player.getUUID());
            // A cap of -1 renders as "None"; any other value is printed as a number.
            s = s.replace("{level_cap}", cap == -1 ? "None" : String.valueOf(cap));
        } catch (Exception e) { warn("level_cap", player, e); }
        return s;
    }

    /**
     * Reads meta values from the LuckPerms user already loaded in memory. If no such user is
     * loaded, every token stays as written.
     */
    private static String resolveLuckPerms(String s, ServerPlayer player) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(player.getUUID());
            if (user == null) return s;
            CachedMetaData meta = user.getCachedData().getMetaData();
            int idx = 0;
            while ((idx = s.indexOf("{lp_meta_", idx)) != -1) {
                int end = s.indexOf('}', idx);
                if (end == -1) break;
                String token = s.substring(idx, end + 1); // "{lp_meta_key}"
                // Offset 9 is the length of "{lp_meta_", so "{lp_meta_x}" reads the meta key "x".
                String metaKey = s.substring(idx + 9, end);
                String value = meta.getMetaValue(metaKey);
                // Missing meta becomes an empty string. Because the token is removed, the search
                // resumes at the same index without advancing.
                s = s.replace(token, value != null ? value : "");
            }
        } catch (Exception e) { warn("lp_meta", player, e); }
        return s;
    }

    /**
     * Handles the player's own guild reputation, rank and leaderboard position, then the fixed
     * leaderboard slots 1 to 20.
     */
    private static String resolveGuildResearch(String s, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return s;
        ensureCacheFresh(server);
        UUID uuid = player.getUUID();

        if (s.contains("{guild_rep}") || s.contains("{guild_rank") || s.contains("{guild_lb_pos}")) {
            try {
                GuildPlayerData data = GuildPlayerData.get(server);
                GuildPlayerData.PlayerEntry entry = data.getIfPresent(uuid);
                // A player with no guild entry shows reputation 0, rank "NONE" and rank number 0.
                int rep = entry != null ? entry.reputation : 0;
                String rankName = entry != null ? entry.rank.name() : "NONE";
                int rankOrd = entry != null ? entry.rank.ordinal() : 0;
                s = s.replace("{guild_rep}",      String.valueOf(rep))
                     .replace("{guild_rank_num}", String.valueOf(rankOrd))
                     .replace("{guild_rank}",     rankName);
                if (s.contains("{guild_lb_pos}")) {
                    // The name-to-position map is built at most once per tick. As in toRankMap,
                    // putIfAbsent keeps the first position when a name repeats.
                    if (guildPosByName == null) {
                        List<LeaderboardManager.LeaderboardEntry> snap = LeaderboardManager.getSnapshot();
                        Map<String, Integer> m = new HashMap<>(Math.max(16, snap.size() * 2));
                        for (int i = 0; i < snap.size(); i++) {
                            m.putIfAbsent(snap.get(i).playerName(), i + 1);
                        }
                        guildPosByName = m;
                    }
                    // The lookup uses the player's current name string.
                    Integer pos = guildPosByName.get(player.getName().getString());
                    s = s.replace("{guild_lb_pos}", pos != null ? String.valueOf(pos) : "Unranked");
                }
            } catch (Exception e) { warn("guild_player", player, e); }
        }

        if (s.contains("{guild_lb_name_") || s.contains("{guild_lb_rep_") || s.contains("{guild_lb_rank_")) {
            try {
                List<LeaderboardManager.LeaderboardEntry> snap = LeaderboardManager.getSnapshot();
                // Only slots 1 through 20 are recognised; a token such as "{guild_lb_name_21}" is
                // left as written.
                for (int n = 1; n <= 20; n++) {
                    String nameTok = "{guild_lb_name_" + n + "}";
                    String repTok  = "{guild_lb_rep_"  + n + "}";
                    String rankTok = "{guild_lb_rank_" + n + "}";
                    if (!s.contains(nameTok) && !s.contains(repTok) && !s.contains(rankTok)) continue;
                    // Slots beyond the snapshot size render as a dash: with 3 entries,
                    // "{guild_lb_rep_5}" becomes "—".
                    if (n <= snap.size()) {
                        LeaderboardManager.LeaderboardEntry e = snap.get(n - 1);
                        s = s.replace(nameTok, e.playerName())
                             .replace(repTok,  String.valueOf(e.reputation()))
                             .replace(rankTok, e.rank().name());
                    } else {
                        s = s.replace(nameTok, "—").replace(repTok, "—").replace(rankTok, "—");
                    }
                }
            } catch (Exception e) { warn("guild_lb_slot", player, e); }
        }

        return s;
    }

    /**
     * The mod list is asked only on the first call. The field is volatile, so a value written by
     * one thread is visible to the others.
     */
    private static boolean isColuAvail() {
        if (coluAvail == null) coluAvail = ModList.get().isLoaded("colomonutils");
        return coluAvail;
    }

    private static boolean isLevelCapAvail() {
        if (levelcapAvail == null) levelcapAvail = ModList.get().isLoaded("levelcap");
        return levelcapAvail;
    }

    private static boolean isLpAvail() {
        if (lpAvail == null) lpAvail = ModList.get().isLoaded("luckperms");
        return lpAvail;
    }

    private static boolean isGuildAvail() {
        if (guildAvail == null) guildAvail = ModList.get().isLoaded("guildresearch");
        return guildAvail;
    }

    /**
     * Logs the token group, the player's profile name and only the exception message, not its
     * stack trace.
     */
    private static void warn(String token, ServerPlayer player, Exception e) {
        ColoScoreboardMod.LOGGER.warn("[{}] SoftDep failed to resolve {{}} for {}: {}",
                "coloscoreboard", token, player.getGameProfile().getName(), e.getMessage());
    }
}
