/*
 * Starts one launcher for the whole class on a folder holding pixelmon.json, with Steve and Alex
 * online, and checks the text InsertionResolver.resolve builds from Pixelmon tokens for each
 * player. The static folder and Run are made once in start and closed in stop, so every test reads
 * the same data and server. Expected values are worked out by hand from the JSON.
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

/** The Pixelmon tokens through InsertionResolver.resolve on pixelmon.json data. */
class PixelmonTokensTest {
    /**
     * Static, so JUnit makes one folder for the class, ready before start writes into it.
     */
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("world"));
        Files.writeString(game.resolve("world/pixelmon.json"), """
                {"version": "9.2.10",
                 "regions": [{"generationId": 1, "pokemon": ["Bulbasaur", "Pikachu", "Rattata", "Mew"]},
                             {"generationId": 2, "pokemon": ["Chikorita", "Lugia"]}],
                 "legendarySpawner": {"nextSpawnInSeconds": 125, "lastSpawnSecondsAgo": 3725},
                 "players": {
                   "Steve": {"party": [{"species": "Pikachu", "level": 50, "hp": 80, "maxHp": 95}, null,
                                       {"species": "Togepi", "level": 1, "egg": true},
                                       {"species": "Rattata", "level": 51, "hp": 10, "maxHp": 60}],
                             "wins": 3, "losses": 2, "balance": 1234.56,
                             "seen": ["Rattata", "Lugia"], "caught": ["Pikachu", "Rattata", "Chikorita"]},
                   "Alex": {"party": [], "wins": 7}}}
                """);
        run = Run.start(game);
        run.lines("login Steve", "join Alex");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    static String resolve(String template, String name) {
        return InsertionResolver.resolve(template, run.player(name));
    }

    /**
     * Shared by both party tests, so Steve and Alex are checked on the same tokens.
     */
    static final String PARTY = "{lead_pokemon} {lead_level} {lead_hp} | {trainer_highest_level} {trainer_lowest_level}"
            + " {trainer_average_level} | {trainer_wins} {trainer_losses} {trainer_wl_ratio} {trainer_wl_ratio_rounded}";

    /**
     * Levels 50 and 51 remain: highest 51, lowest 50, average 50.5 shown as 50; 3 wins over 2
     * losses give 1.5, or 1.50 with two decimals.
     */
    @Test
    void leadPartyLevelsAndBattleRecord() {
        // the egg and the empty slot are left out; the average truncates
        assertEquals("Pikachu 50 80/95 | 51 50 50 | 3 2 1.5 1.50", resolve(PARTY, "Steve"));
    }

    @Test
    void emptyPartyAndNoLosses() {
        // Alex has an empty party and no losses key: no lead, levels 0, and the ratio falls back
        // to his 7 wins.
        assertEquals("None — — | 0 0 0 | 7 0 7.0 7.00", resolve(PARTY, "Alex"));
    }

    @Test
    void balance() {
        // From 1234.56 the .56 is dropped in all three forms: grouped 1,234, with two zero
        // decimals 1234.00, and bare 1234.
        assertEquals("1,234 1234.00 1234", resolve("{pokedollars} {trainer_balance} {trainer_balance_int}", "Steve"));
    }

    /**
     * The dex holds 6 species over the two regions; 3 caught is 50%, 4 seen is 66.67%, shown as
     * 66.7, 66.67 and the truncated 66. In generation 1 Pikachu and Rattata are caught, 2 of 4 or
     * 50%; in generation 2 Chikorita and Lugia are seen, 2 of 2 or 100%.
     */
    @Test
    void pokedexOverallAndPerGeneration() {
        // caught species count as seen: 4 seen of 6 in the dex
        assertEquals("3 3 4 | 50 50.00 50 | 66.7 66.67 66", resolve("{pokedex} {trainer_dex_caught} {trainer_dex_seen} | "
                + "{trainer_dex_percent_caught} {trainer_dex_percent_caught_rounded} {trainer_dex_percent_caught_int} | "
                + "{trainer_dex_percent_seen} {trainer_dex_percent_seen_rounded} {trainer_dex_percent_seen_int}", "Steve"));
        // generation 3 has no region: its token stays literal
        assertEquals("2 2 50 100.00 50 {trainer_dex_caught_gen_3}", resolve("{trainer_dex_caught_gen_1} "
                + "{trainer_dex_seen_gen_2} {trainer_dex_percent_caught_gen_1} {trainer_dex_percent_seen_gen_2_rounded} "
                + "{trainer_dex_percent_seen_gen_1_int} {trainer_dex_caught_gen_3}", "Steve"));
    }

    @Test
    void versionAndDexSize() {
        // Dex size sums the region lists, 4 + 2 = 6; generation 3 has no region and gives 0, where
        // its caught token stays literal.
        assertEquals("9.2.10 6 4 2 0", resolve("{pixelmon_version} {pixelmon_dexsize} {pixelmon_dexsize_gen_1} "
                + "{pixelmon_dexsize_gen_2} {pixelmon_dexsize_gen_3}", "Steve"));
    }

    @Test
    void spawnerTimers() {
        // real time passes from the start: allow a few seconds
        String s = resolve("{legendary_timer} {next_legend} {next_legend_minutes} {next_legend_minutes_rounded} "
                + "{next_legend_seconds} | {last_legend} {last_legend_minutes} {last_legend_seconds}", "Steve");
        // 125 seconds counts down from 2:05 and 3725 seconds (1 h 2 min 5 s) counts up, so each
        // value may sit a few seconds past its start, in its own direction.
        assertTrue(s.matches("2:0[0-4] 00:02:0[0-4] 02:0[0-4] 2 12[0-4] \\| 01:02:0[5-9] 62:0[5-9] 372[5-9]"), s);
        // no mega-boss spawner in the file
        assertEquals("00:00:00 00:00 0 0 | 00:00:00 0", resolve("{next_megaboss} {next_megaboss_minutes} "
                + "{next_megaboss_minutes_rounded} {next_megaboss_seconds} | {last_megaboss} {last_megaboss_seconds}", "Steve"));
    }
}
