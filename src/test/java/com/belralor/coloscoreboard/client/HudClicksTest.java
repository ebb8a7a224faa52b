/*
 * Checks clicks on the HUD: markdown-style links drawn in a panel, hover tooltips and clicks on
 * elements with actions, and the HUD menu that panels capturing the mouse open. Panel links is
 * shown above chat, so its link can be clicked while the chat screen is open. Panel menu starts
 * hidden and captures the mouse. The player logs in once at op 4 for the class. The last test ends
 * with a logout and login, so the state it leaves is a fresh session.
 */
package com.belralor.coloscoreboard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.hud.HudClientHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** Links and clickable elements on the HUD, and the menu screen of panels that capture the mouse. */
class HudClicksTest {
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config/coloscoreboard"));
        // The links panel has padding 2 and its own link colour. Element btn carries two labelled
        // actions. Element ov is an overlay drawn at 110,2 with one action.
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), """
                {"refreshIntervalTicks": 1, "panels": [
                  {"id": "links", "config": {"anchor": "TOP_LEFT", "offsetX": 0, "offsetY": 0, "width": 150, "padding": 2,
                     "linkColor": "#11AA22", "showAboveChat": true},
                   "elements": [
                     {"id": "l", "template": "See [wiki](https://example.org/w) now"},
                     {"id": "btn", "template": "Click me", "actions": [
                       {"type": "run_command", "command": "coloscoreboard panel list", "label": "List"},
                       {"type": "close_panel", "label": "Close"}]},
                     {"id": "ov", "template": "&a&a&aOK", "overlay": true, "overlayX": 110, "overlayY": 2,
                      "actions": [{"type": "run_command", "command": "coloscoreboard panel list", "label": "Ov"}]}]},
                  {"id": "menu", "defaultEnabled": false, "config": {"anchor": "TOP_RIGHT", "capturesMouse": true},
                   "elements": [{"id": "m", "template": "MENU"}]}]}
                """);
        run = Run.start(game);
        run.lines("login Steve op=4", "tick");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    void linksOpenFromTheChatAndElementsShowTooltipsAndSendTheirAction() {
        String frame = run.lines("frame");
        // The link splits the line into three runs at x 2, 26 and 50. "wiki" spans 26 to 50 and is
        // underlined with a fill in the link colour.
        assertTrue(frame.contains("text 2,2 #FFFFFFFF \"See \" shadow\ntext 26,2 #FF11AA22 \"wiki\" shadow\n"
                + "fill 26,11 50,12 #FF11AA22\ntext 50,2 #FFFFFFFF \" now\" shadow\n"), frame);

        // x 30 falls inside "wiki". With link prompts on, the chat closes for a confirm screen,
        // and Escape returns to the chat.
        String out = run.lines("key T", "click 30 5", "key ESCAPE");
        assertTrue(out.contains("[link] confirm https://example.org/w\n[screen] closed ChatScreen\n"
                + "[screen] opened ConfirmLinkScreen\n[screen] closed ConfirmLinkScreen\n[screen] opened ChatScreen"), out);
        // With the prompt turned off, the same click opens the link directly.
        run.launcher.client().options.chatLinksPrompt().set(false);
        out = run.lines("click 30 5", "key ESCAPE");
        assertTrue(out.contains("[link] open https://example.org/w") && !out.contains("confirm"), out);

        // No tooltip at x 130 shows that the overlay's hover area ends with its drawn text.
        frame = run.lines("mouse 130 5", "frame");                 // past the drawn "OK"
        assertFalse(frame.contains("\"Ov\""), frame);
        frame = run.lines("mouse 20 15", "frame");
        // Hovering the button row shows its action labels joined with " · ".
        assertTrue(frame.contains("fill 26,10 104,21 #CC000000\ntext 28,11 #FFEEEEEE \"List · Close\""), frame);
        // No screen open: the click goes to the panel, and the server runs both actions.
        out = run.lines("click 20 15", "tick", "frame");
        // Both actions ran: the list was printed, and close_panel hid the panel, so its text is no
        // longer drawn.
        assertTrue(out.contains("[chat] [ColoScoreboard] §6Panels (2):"), out);
        assertFalse(out.contains("Click me"), out);
    }

    @Test
    void panelsCapturingTheMouseOpenTheMenuAndLogoutResetsTheHud() {
        // Enabling a panel that captures the mouse opens the menu by the next tick; disabling it
        // closes the menu.
        String out = run.lines("/coloscoreboard panel toggle menu", "tick", "frame");
        assertTrue(out.contains("[screen] opened HudMenuScreen") && out.contains("\"MENU\""), out);
        out = run.lines("/coloscoreboard panel toggle menu");
        assertTrue(out.contains("[screen] closed HudMenuScreen"), out);

        // Shown while the chat is open: the menu waits for the chat to close.
        out = run.lines("key T", "/coloscoreboard panel toggle menu", "tick");
        assertFalse(out.contains("HudMenuScreen"), out);
        out = run.lines("key ESCAPE", "tick");
        assertTrue(out.contains("[screen] closed ChatScreen\n[screen] opened HudMenuScreen"), out);

        // Disabling the HUD closes the menu. After logout the client holds no definitions, no
        // disabled set and no rows.
        out = run.lines("/coloscoreboard toggle", "logout");
        assertTrue(out.contains("HUD §cdisabled") && out.contains("[screen] closed HudMenuScreen"), out);
        assertEquals(0, HudClientHandler.getPanelDefs().size() + HudClientHandler.getDisabledPanels().size());
        assertEquals(Map.of(), HudClientHandler.getCurrentRows());
        // On login the server sends menu as enabled again, so the menu reopens. The last toggle
        // command then hides it.
        out = run.lines("login Steve op=4", "tick", "frame", "/coloscoreboard panel toggle menu");
        assertTrue(out.contains("[screen] opened HudMenuScreen") && out.contains("\"MENU\""), out);
    }
}
