/*
 * Starts a game from a written hud.json and checks two server flows: the periodic push of rendered
 * rows for shown panels, and clicks on panel elements that the server turns into actions. Panel a
 * mixes text, an image and four action elements. Panel b starts hidden, so its clicks do nothing
 * until a's open_panel action shows it. Both tests share one run and one config, so each logs its
 * player in and out.
 */
package com.belralor.coloscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.hud.HudClientHandler;
import com.belralor.coloscoreboard.network.HudValuesPayload.RenderRow;
import com.belralor.coloscoreboard.network.PanelActionPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** The periodic values push and the clicks on panel elements. */
class PanelActionsTest {
    /**
     * One game directory for the whole class: hud.json must be in it before Run.start reads it.
     */
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config/coloscoreboard"));
        // The refresh interval of 5 ticks sets when the first values push comes; "{player}" is
        // filled per receiving player.
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), """
                {"refreshIntervalTicks": 5,
                 "panels": [{"id": "a", "elements": [
                     {"id": "who", "template": "Hi {player}"},
                     {"id": "img", "type": "image", "resource": "x:y.png", "imageWidth": 8, "imageHeight": 9},
                     {"id": "run", "actions": [{"type": "run_command", "command": "/coloscoreboard popup {player} ran"}]},
                     {"id": "srv", "actions": [{"type": "server_action", "serverCommand": "coloscoreboard popup {player} srv"}]},
                     {"id": "open", "actions": [{"type": "open_panel", "command": "b"}]},
                     {"id": "close", "actions": [{"type": "close_panel"}]}]},
                   {"id": "b", "defaultEnabled": false, "elements": [
                     {"id": "list", "actions": [{"type": "run_command", "command": "coloscoreboard panel list"}]}]}]}
                """);
        run = Run.start(game);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Clicks as the local client would, then lets the 250 ms cooldown pass; returns what was printed. */
    static String click(String panel, String element) {
        // Sending the payload directly acts as the local client's click. "wait 260" lets the 250
        // ms cooldown pass, so the next click in a test is not swallowed.
        PacketDistributor.sendToServer(new PanelActionPayload(panel, element));
        return run.lines("wait 260");
    }

    @Test
    void valuesOfShownPanelsArePushedEveryInterval() {
        // Four ticks after login are one short of the 5-tick interval, so nothing has been pushed
        // yet.
        String out = run.lines("login Val", "join Jo mod", "join Nomod", "tick 4");
        assertEquals(Map.of(), HudClientHandler.getCurrentRows());
        assertFalse(out.contains("HudValuesPayload"), out);

        out = run.lines("tick");
        assertEquals(Set.of("a"), HudClientHandler.getCurrentRows().keySet());
        List<RenderRow> rows = HudClientHandler.getCurrentRows().get("a");
        assertEquals(RenderRow.text("Hi Val"), rows.get(0));
        assertEquals(RenderRow.image("x:y.png", 8, 9), rows.get(1));
        // Six rows, one per element of a, including the elements that only carry actions.
        assertEquals(6, rows.size());
        // The joined player with the mod gets rows filled with their own name; the joiner without
        // the mod gets none.
        assertTrue(out.contains("[to Jo] HudValuesPayload panels=[PanelSnapshot[panelId=a, rows=[RenderRow[type=0, content=Hi Jo,"), out);
        run.lines("logout", "logout Jo", "logout Nomod");
    }

    @Test
    void clicksRunTheirActionsOnShownPanelsOnly() {
        run.lines("login Kit op=4");
        // This send and the one inside click come back to back, inside the cooldown. Only one
        // popup is expected: a split that yields 2 pieces means exactly one match.
        PacketDistributor.sendToServer(new PanelActionPayload("a", "run"));
        String out = click("a", "run");
        assertEquals(2, out.split("\\[chat] \\[ColoScoreboard] Popup sent to 1 player").length, out);

        // A server_action runs as the server, so its reply shows under [server] and never in the
        // player's chat.
        out = click("a", "srv");
        assertTrue(out.contains("[server] [ColoScoreboard] Popup sent to 1 player(s)."), out);
        assertFalse(out.contains("[chat] [ColoScoreboard]"), out);

        // A hidden panel and an unknown panel both print nothing.
        out = click("b", "list") + click("zz", "run");
        assertEquals("", out);

        // open_panel names b in its command field, so b is enabled and the disabled set becomes
        // empty.
        click("a", "open");
        assertEquals(Set.of(), HudClientHandler.getDisabledPanels());
        out = click("b", "list");
        assertTrue(out.contains("Panels (2)"), out);

        // close_panel hides its own panel, after which a's clicks are ignored like any hidden
        // panel's.
        click("a", "close");
        assertEquals(Set.of("a"), HudClientHandler.getDisabledPanels());
        assertEquals("", click("a", "run"));
        run.lines("logout");
    }
}
