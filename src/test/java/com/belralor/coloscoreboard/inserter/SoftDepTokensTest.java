/*
 * Writes Pixelmon data, data for the four optional mods and a hud.json with one panel element,
 * then starts the launcher with all four mods named and brings Steve and Bob online. Steve has an
 * entry in every file and Bob in none; Alex is in the data but never joins, yet still counts on
 * each leaderboard. One test runs ticks to see the panel printed; the rest resolve templates
 * through SoftDepResolver.
 */
package com.belralor.coloscoreboard.inserter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** The optional mods' tokens through SoftDepResolver.resolve, all four mods loaded; Bob is known to none of them. */
class SoftDepTokensTest {
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Path world = Files.createDirectories(game.resolve("world"));
        Files.writeString(world.resolve("pixelmon.json"), """
                {"players": {"Steve": {"party": [{"species": "Pikachu", "level": 50}]}}}""");
        Files.writeString(world.resolve("colomonutils.json"), """
                {"statKeys": {"pokemon_caught": 1, "distance_walked": 100},
                 "onDuty": ["Steve"], "flying": ["Alex"],
                 "stats": {"Steve": {"pokemon_caught": 42, "distance_walked": 12345}, "Alex": {"pokemon_caught": 50}},
                 "events": [{"id": "summer", "scores": {"Steve": 12, "Alex": 30}},
                            {"id": "old", "state": "DELETED", "scores": {"Steve": 5}}]}""");
        Files.writeString(world.resolve("levelcap.json"), "{\"Steve\": 50}");
        Files.writeString(world.resolve("luckperms.json"), "{\"Steve\": {\"title\": \"Champion\"}}");
        Files.writeString(world.resolve("guildresearch.json"), """
                {"Steve": {"reputation": 120, "rank": "RESEARCHER"}, "Alex": {"reputation": 300, "rank": "EXPERT"}}""");
        Path config = Files.createDirectories(game.resolve("config/coloscoreboard"));
        Files.writeString(config.resolve("hud.json"), """
                {"refreshIntervalTicks": 20, "panels": [{"id": "main", "config": {"width": 200},
                 "elements": [{"id": "a", "template": "{player} {lead_pokemon} cap {level_cap} {guild_rank}"}]}]}""");
        // Naming the four mods turns their tokens on; AbsentModsTest starts without them.
        run = Run.start(game, "colomonutils", "levelcap", "luckperms", "guildresearch");
        run.lines("login Steve", "join Bob");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    static String resolve(String template, String name) {
        return SoftDepResolver.resolve(template, run.player(name));
    }

    @Test
    void pushedPanelShowsResolvedTokens() {
        // Twenty ticks match refreshIntervalTicks in hud.json; the printed frame must hold the
        // element's template with every token filled in.
        assertTrue(run.lines("tick 20", "frame").contains("Steve Pikachu cap 50 RESEARCHER"));
    }

    /**
     * 12345 / 100 is 123.45, shown truncated as 123; Steve is on duty but not flying, since the
     * flying list holds only Alex.
     */
    @Test
    void dutyFlyAndStats() {
        // distance 12345 / divisor 100; Alex's 50 caught ranks above Steve's 42; unknown keys stay literal
        assertEquals("true false 123 2 {stat_nope} {stat_rank_nope} 42",
                resolve("{on_duty} {flying} {stat_distance_walked} {stat_rank_pokemon_caught} {stat_nope} "
                        + "{stat_rank_nope} {stat_pokemon_caught}", "Steve"));
        // Bob has no stats entry: his value reads 0, and with no value he is left off the board,
        // so Unranked.
        assertEquals("false 0 Unranked", resolve("{on_duty} {stat_pokemon_caught} {stat_rank_pokemon_caught}", "Bob"));
    }

    @Test
    void events() {
        // a deleted event's tokens stay literal
        assertEquals("12 2 {event_score_old}", resolve("{event_score_summer} {event_rank_summer} {event_score_old}", "Steve"));
        // Alex's 30 beats Steve's 12; Bob has no score, so 0 and Unranked.
        assertEquals("0 Unranked", resolve("{event_score_summer} {event_rank_summer}", "Bob"));
    }

    @Test
    void levelCapAndLuckPermsMeta() {
        // Steve has a title but no none meta, which resolves to empty text; the brackets make that
        // visible.
        assertEquals("50 [Champion] []", resolve("{level_cap} [{lp_meta_title}] [{lp_meta_none}]", "Steve"));
        // no cap: None; a user LuckPerms has not loaded leaves its meta tokens literal
        assertEquals("None {lp_meta_title}", resolve("{level_cap} {lp_meta_title}", "Bob"));
    }

    @Test
    void guildPlayerAndLeaderboard() {
        String player = "{guild_rep} {guild_rank} {guild_rank_num} {guild_lb_pos}";
        // Alex's 300 puts Steve's 120 second; rank_num 2 matches RESEARCHER's zero-based place in
        // the rank order.
        assertEquals("120 RESEARCHER 2 2", resolve(player, "Steve"));
        // Bob has no guild entry, so every player token falls back.
        assertEquals("0 NONE 0 Unranked", resolve(player, "Bob"));
        // Only two players hold guild entries, Alex above Steve, so position 3 is empty and each
        // of its tokens gives a dash.
        assertEquals("Alex 300 EXPERT Steve — — —", resolve("{guild_lb_name_1} {guild_lb_rep_1} {guild_lb_rank_1} "
                + "{guild_lb_name_2} {guild_lb_name_3} {guild_lb_rep_3} {guild_lb_rank_3}", "Steve"));
    }
}
