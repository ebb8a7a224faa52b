/*
 * Fills a temporary game folder with data files for colomonutils, levelcap, LuckPerms and
 * guildresearch, starts the launcher without naming any mod, logs Steve in and resolves one
 * template through InsertionResolver. Only {player} may change, so every optional token must come
 * back exactly as written.
 */
package com.belralor.coloscoreboard.inserter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** With no optional mod loaded their tokens stay literal, though their data files are there. */
class AbsentModsTest {
    @Test
    void optionalTokensStayLiteral(@TempDir Path game) throws Exception {
        Path world = Files.createDirectories(game.resolve("world"));
        Files.writeString(world.resolve("colomonutils.json"), """
                {"statKeys": {"pokemon_caught": 1}, "onDuty": ["Steve"], "stats": {"Steve": {"pokemon_caught": 4}},
                 "events": [{"id": "summer", "scores": {"Steve": 12}}]}""");
        Files.writeString(world.resolve("levelcap.json"), "{\"Steve\": 50}");
        Files.writeString(world.resolve("luckperms.json"), "{\"Steve\": {\"title\": \"Champion\"}}");
        Files.writeString(world.resolve("guildresearch.json"), "{\"Steve\": {\"reputation\": 120}}");
        // Run.start gets no mod names here, whereas SoftDepTokensTest passes all four over similar
        // files.
        try (Run run = Run.start(game)) {
            run.lines("login Steve");
            // Steve is the only player logged in, so he is the first entry of the list.
            ServerPlayer steve = run.launcher.server().getPlayerList().getPlayers().get(0);
            String optional = "{on_duty} {stat_pokemon_caught} {event_score_summer} {level_cap} {lp_meta_title} "
                    + "{guild_rep} {guild_lb_name_1}";
            assertEquals("Steve " + optional, InsertionResolver.resolve("{player} " + optional, steve));
        }
    }
}
