/*
 * Checks the F10 panel creator in one session with an operator, Steve, and a second player, Alex.
 * Edits are made by clicking at the coordinates above and typing. Pushing sends the edits to the
 * server, which writes hud.json and sends the new config to the other client. With unsaved edits,
 * Escape first warns and discards only on a second press. Tests that must leave the server
 * unchanged compare hud.json before and after.
 */
package com.belralor.coloscoreboard.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.config.HudConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/**
 * F10 panel creator and its text prompt. Sidebar rows from y 17 every 14 px, "+ New Panel" at y 203-215;
 * tabs Info/Layout/Style/Elements at x 154/221/288/355 (67 wide, y 0-14); fields at x 238-348 from y 22
 * every 18 px; footer Delete 4-74, Push 163-263, Close 373-423 at y 220-238.
 */
class PanelCreatorTest {
    @TempDir
    static Path game;
    static Run run;
    /**
     * Path of the server config, read back to check what a push wrote.
     */
    static Path hudJson;

    @BeforeAll
    static void start() throws Exception {
        hudJson = Files.createDirectories(game.resolve("config/coloscoreboard")).resolve("hud.json");
        Files.writeString(hudJson, """
                {"panels": [{"id": "stats", "elements": [{"id": "name", "template": "{player}",
                  "actions": [{"type": "run_command", "command": "/spawn"}]}]},
                 {"id": "side", "elements": [{"id": "s1", "template": "Side"}]}]}""");
        run = Run.start(game);
        // Alex joins so the test can see the pushed config sent to another player.
        run.lines("login Steve op=4", "join Alex mod", "tick");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    void anOperatorBuildsAPanelAndPushesIt() throws Exception {
        run.lines("key F10", "tick",
                "click 300 46", "type Mine",                     // title of stats
                "click 50 209", "click 250 64",                 // + New Panel (panel_3); Default On -> OFF
                "click 250 7", "click 340 27",                  // Layout: anchor ▶
                "click 380 7", "click 200 209",                 // Elements: + Add Element (element_1, opened)
                "click 300 82", "type Hi {player}",             // its template
                "scroll 300 100 -3", "click 180 190",           // + Add Action
                "scroll 300 100 -5", "click 240 137",           // Edit on its command
                "key BACKSPACE", "type coloscoreboard panel list", "key ENTER",
                "click 50 38", "click 30 228", "click 30 228");  // select side, Delete, Confirm?
        // 200,228 is Push. The counts are the new panel_3, the retitled stats and the deleted
        // side.
        String out = run.lines("click 200 228", "key ESCAPE");
        assertTrue(out.contains("[chat] [ColoScoreboard] §aSaved: 1 new panel(s), 1 updated, 1 removed."), out);
        assertTrue(out.contains("[to Alex] HudConfigPayload"), out);
        assertTrue(out.contains("[screen] closed PanelCreatorScreen"), out);   // nothing left unsaved

        List<HudConfig.PanelDef> panels = HudConfig.getPanels();
        assertEquals(List.of("stats", "panel_3"), panels.stream().map(p -> p.id).toList());
        // After the push, the client's panel list matches the server's, in the same order.
        assertEquals(panels.stream().map(p -> p.id).toList(), HudClientHandler.getPanelDefs().stream().map(p -> p.id).toList());
        String file = Files.readString(hudJson);
        assertTrue(file.contains("\"title\": \"Mine\""), file);
        // The new panel keeps an empty title and Default On off, and its anchor is the one the ▶
        // click chose.
        assertTrue(file.matches("(?s).*\"id\": \"panel_3\",\\s*\"title\": \"\",\\s*\"defaultEnabled\": false,"
                + "\\s*\"config\": \\{\\s*\"anchor\": \"HOTBAR_LEFT\".*"), file);
        assertTrue(file.matches("(?s).*\"id\": \"element_1\".*\"template\": \"Hi \\{player}\".*"
                + "\"type\": \"run_command\",\\s*\"command\": \"coloscoreboard panel list\".*"), file);
    }

    @Test
    void invalidInputIsMarkedAndNotPushed() throws Exception {
        String before = Files.readString(hudJson);
        // 320,7 opens Style and 300,46 the second field (22+18 = 40), where x is appended to the
        // colour.
        String out = run.lines("key F10", "tick", "click 320 7", "click 300 46", "type x", "frame",
                "click 200 228", "frame");                     // Style: BG Color "#000000x"; Push
        // A red outline marks the invalid field.
        assertTrue(out.contains("fill 237,39 349,40 #FFFF4444"), out);
        assertTrue(out.contains("\"§cNot pushed: §7panel 'stats' BG color must be #RRGGBB\""), out);
        // Selects side, draws, then selects stats again.
        out = run.lines("click 50 38", "frame", "click 50 24");        // side's fields are not outlined
        assertFalse(out.contains("#FFFF4444"), out);
        // The first Escape only warns and the second closes, so the screen closes exactly once.
        out = run.lines("key ESCAPE", "frame", "key ESCAPE");
        assertTrue(out.contains("\"§eUnsaved changes! §7Esc / Close again to discard, or §aPush to Server§7.\""), out);
        assertEquals(1, out.split("closed PanelCreatorScreen").length - 1, out);
        // A rejected push leaves the file untouched.
        assertEquals(before, Files.readString(hudJson));
    }

    @Test
    void thePromptReturnsOnlyWhatIsConfirmed() {
        // stats' element "name": its action row, once scrolled, is selected; its command's Edit then sits at 254-290, 132-144.
        run.lines("key F10", "tick", "click 50 24", "click 380 7", "click 300 40",
                "scroll 300 100 -3", "click 200 190", "scroll 300 100 -5");
        // Escape and Cancel each close the prompt without changing the command.
        String out = run.lines("click 270 137", "type x", "key ESCAPE",   // Escape
                "click 270 137", "type y", "click 250 155",               // Cancel
                "click 270 137", "type z");
        String prompt = run.lines("frame");                                // its label and hint stay on top
        // The prompt's label is drawn after its last full-screen backdrop fill, so the fill does
        // not cover it.
        assertTrue(prompt.lastIndexOf("fill 0,0 ") < prompt.indexOf("\"§bCommand"), prompt);
        out += run.lines("click 150 155", "frame");                       // Confirm
        // Three prompts were opened, yet the command changed only once: /spawn with z appended.
        assertEquals(3, out.split("opened TextPromptScreen").length - 1, out);
        assertTrue(out.contains("\"§81. §7run_command §8→ §e/spawnz\""), out);
        // The first Escape warns about the unsaved change; the second discards it.
        run.lines("key ESCAPE", "key ESCAPE");
    }

    @Test
    void aNonOperatorCannotPush() throws Exception {
        String before = Files.readString(hudJson);
        // Bob logs in without an op level. Push is shown disabled, and clicking it only prints an
        // error.
        String out = run.lines("logout", "login Bob", "tick", "key F10", "tick", "click 200 228", "frame", "key ESCAPE");
        assertTrue(out.contains("\"§8Push (OP only)\""), out);
        assertTrue(out.contains("\"§cOnly operators can push panel definitions to the server.\""), out);
        assertEquals(before, Files.readString(hudJson));
        // Steve logs back in as operator so the session continues with an operator.
        run.lines("logout", "login Steve op=4", "tick");
    }
}
