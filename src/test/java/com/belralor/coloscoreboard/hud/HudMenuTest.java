/*
 * Checks the HUD menu screen that opens while a panel with capturesMouse is shown. start() writes
 * a visible stats panel and a menu panel that is off by default; menu's only element runs a
 * command when clicked. Both tests share one session. Toggling menu on opens the screen, and
 * Escape closes it and hides the panel again. Screens opened from the menu return to it when they
 * close.
 */
package com.belralor.coloscoreboard.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** The HUD menu opened while a panel that captures the mouse is shown; "Go" is drawn at 175,124. */
class HudMenuTest {
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(Files.createDirectories(game.resolve("config/coloscoreboard")).resolve("hud.json"), """
                {"panels": [{"id": "stats", "elements": [{"id": "name", "template": "{player}"}]},
                 {"id": "menu", "defaultEnabled": false, "config": {"anchor": "TOP_LEFT", "offsetX": 0.4,
                   "offsetY": 0.5, "width": 80, "style": "plain", "capturesMouse": true},
                  "elements": [{"id": "go", "template": "Go",
                    "actions": [{"type": "run_command", "command": "/coloscoreboard panel list"}]}]}]}""");
        run = Run.start(game);
        run.lines("login Steve op=4", "tick");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    void clickingAnElementRunsItsActionAndEscapeHidesThePanel() throws Exception {
        // offsetX 0.4 of 427 and offsetY 0.5 of 240 put the panel near 171,120, so a click at
        // 180,125 lands on "Go". tick 60 gives the toggle time to apply.
        String out = run.lines("/coloscoreboard panel toggle menu", "tick 60", "click 180 125");
        assertTrue(out.contains("[screen] opened HudMenuScreen"), out);
        // The listed command ran while the menu was open, so both panels show as visible.
        assertTrue(out.contains("[chat] [ColoScoreboard] §6Panels (2):\n  §fstats §8(§avisible§8)\n  §fmenu §8(§avisible§8)"), out);
        out = run.lines("key ESCAPE", "tick", "frame");
        assertTrue(out.contains("[screen] closed HudMenuScreen"), out);
        assertFalse(out.contains("\"Go\""), out);
        // Escape disabled menu on the server, and the client holds the set the server sent back.
        assertEquals(Set.of("menu"), HudClientHandler.getDisabledPanels());   // as the server sent it back
    }

    @Test
    void f8F9AndF10OpenTheirScreensFromTheMenuWhichReturnsAndOtherClicksDoNothing() {
        run.lines("/coloscoreboard panel toggle menu", "tick 60");
        // 300,200 is outside the panel, so no action runs and nothing reaches chat.
        String out = run.lines("click 300 200", "key F8", "tick", "key ESCAPE", "tick");
        assertFalse(out.contains("[chat]"), out);
        // Replaced by another screen, the menu closed no panel; it opens again once that screen closes.
        assertTrue(out.contains("[screen] closed HudMenuScreen\n[screen] opened HudEditScreen\n"
                + "[screen] closed HudEditScreen\n[screen] opened HudMenuScreen"), out);
        // The second F9 closes the picker, two ticks let the menu come back, then F10 replaces the
        // menu.
        out = run.lines("key F9", "tick", "key F9", "tick", "tick", "key F10", "tick");
        assertTrue(out.contains("[screen] closed HudMenuScreen\n[screen] opened PanelPickerScreen\n"
                + "[screen] closed PanelPickerScreen\n[screen] opened HudMenuScreen\n"
                + "[screen] closed HudMenuScreen\n[screen] opened PanelCreatorScreen"), out);
        // Closes the creator and toggles menu again, undoing this test's toggle.
        run.lines("key ESCAPE", "/coloscoreboard panel toggle menu");
    }
}
