/*
 * Checks the server commands that act on the whole config and on popups. On first start with no
 * hud.json, a default file is written. An edited file applies only through /coloscoreboard reload,
 * and a broken file leaves the last good config in place. /coloscoreboard popup reaches only
 * players with the mod and reports how many it reached. Both commands are refused below op level
 * 2. A player with the mod and one without join once for the whole class.
 */
package com.belralor.coloscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.hud.HudClientHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** hud.json on first start and /coloscoreboard reload; /coloscoreboard popup. */
class ServerCommandsTest {
    @TempDir
    static Path game;
    static Run run;
    static Path hudJson;
    static String firstStartFile;

    @BeforeAll
    static void start() throws Exception {
        // No hud.json is written first, so the run starts from the default file.
        run = Run.start(game);
        hudJson = game.resolve("config/coloscoreboard/hud.json");
        // Read before any test rewrites the file.
        firstStartFile = Files.readString(hudJson);
        run.lines("join Alex mod", "join Bob");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    static List<String> ids(List<HudConfig.PanelDef> panels) {
        return panels.stream().map(p -> p.id).toList();
    }

    @Test
    void firstStartWritesDefaultsAndReloadPushesEditedFile() throws Exception {
        assertTrue(firstStartFile.contains("\"id\": \"main\"") && firstStartFile.contains("\"refreshIntervalTicks\": 60"),
                firstStartFile);
        assertEquals(List.of("main"), ids(HudConfig.getPanels()));
        // The file is edited on disk, but the server keeps its loaded panels until a reload.
        Files.writeString(hudJson, "{\"panels\": [{\"id\": \"news\", \"title\": \"News\"}], \"refreshIntervalTicks\": 20}");

        String refused = run.lines("login Steve op=1", "/coloscoreboard reload", "/coloscoreboard popup @a hi");
        // Split into n pieces means n-1 matches: both commands are reported as an incorrect
        // argument at op 1.
        assertEquals(2, refused.split("Incorrect argument for command").length - 1, refused);
        assertEquals(List.of("main"), ids(HudConfig.getPanels()));

        // At op 2 the reload reads the edited file, changes the interval to 20 and pushes the new
        // config to the modded player.
        String out = run.lines("logout", "login Steve op=2", "/coloscoreboard reload");
        assertTrue(out.contains("[chat] [ColoScoreboard] Config reloaded and pushed to all clients."), out);
        assertEquals(List.of("news"), ids(HudConfig.getPanels()));
        assertEquals(20, HudConfig.getRefreshIntervalTicks());
        assertTrue(out.matches("(?s).*\\[to Alex] HudConfigPayload .*\"id\": \"news\".*"), out);
        assertEquals(List.of("news"), ids(HudClientHandler.getPanelDefs()));

        // Truncated JSON: the reload fails and the "news" config stays loaded.
        Files.writeString(hudJson, "{\"panels\": [{\"id\": \"broken\"");
        run.lines("/coloscoreboard reload", "logout");
        assertEquals(List.of("news"), ids(HudConfig.getPanels()));
    }

    @Test
    void popupReachesOnlyPlayersWithTheModAndCountsThem() {
        // @a also targets the joiner without the mod, but they get no payload and are not counted:
        // 2 reached.
        String out = run.lines("login Steve op=2", "/coloscoreboard popup @a Hello all");
        assertTrue(out.contains("[to Alex] PopupPayload message=Hello all, icon=, hexColor=\n"), out);
        assertFalse(out.contains("[to Bob]"), out);
        assertTrue(out.contains("[chat] [ColoScoreboard] Popup sent to 2 player(s)."), out);

        // The plain form sends the whole rest as the message. The styled form takes an icon and a
        // colour before the message, and "-" leaves either one empty.
        out = run.lines("/coloscoreboard popup Alex You caught three Pikachu",
                "/coloscoreboard popup Alex styled \"pixelmon:textures/item/pokedex.png\" \"#33AA33\" Dex done",
                "/coloscoreboard popup Alex styled - - Plain");
        assertTrue(out.contains("[to Alex] PopupPayload message=You caught three Pikachu, icon=, hexColor=\n"), out);
        assertTrue(out.contains("[to Alex] PopupPayload message=Dex done, icon=pixelmon:textures/item/pokedex.png, hexColor=#33AA33\n"), out);
        assertTrue(out.contains("[to Alex] PopupPayload message=Plain, icon=, hexColor=\n"), out);

        // Sending only to the player without the mod counts 0. An unknown name fails in the
        // argument parser instead.
        out = run.lines("/coloscoreboard popup Bob hi", "/coloscoreboard popup Nobody hi", "logout");
        assertTrue(out.contains("Popup sent to 0 player(s)") && out.contains("No player was found"), out);
        assertFalse(out.contains("[to Bob]"), out);
    }
}
