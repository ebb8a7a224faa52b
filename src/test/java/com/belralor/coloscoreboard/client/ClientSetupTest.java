/*
 * Checks client start and the player's own layout. Start registers the mod's keys and writes a
 * starter client_chat_filter.json. personal_hud.json overrides the server's placement, and
 * save-as-default sends it back to hud.json when op allows. The client-side toggle, creator and
 * layout reset commands and the key bindings are exercised too. Test order is fixed so the layout
 * test runs first, while the player has no op.
 */
package com.belralor.coloscoreboard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.belralor.coloscoreboard.hud.ClientSetup;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** Client start (keys, personal layout, chat filter starter), the client commands and the mod's keys. */
@TestMethodOrder(MethodOrderer.MethodName.class)   // the layout test first, as a player without op
class ClientSetupTest {
    @TempDir
    static Path game;
    static Run run;
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createDirectories(game.resolve("config/coloscoreboard"));
        // Panel p is 60 wide at the top left; q is hidden by default.
        Files.writeString(dir.resolve("hud.json"), """
                {"refreshIntervalTicks": 1, "panels": [
                  {"id": "p", "config": {"anchor": "TOP_LEFT", "offsetX": 0, "offsetY": 0, "width": 60},
                   "elements": [{"id": "t", "template": "P1"}]},
                  {"id": "q", "defaultEnabled": false, "config": {"anchor": "TOP_LEFT"}, "elements": [{"id": "u", "template": "Q1"}]}]}
                """);
        // The personal file moves p to the top right at width 40, moves q, and doubles every size.
        Files.writeString(dir.resolve("personal_hud.json"), """
                {"globalScale": 2.0, "panels": {"p": {"anchor": "TOP_RIGHT", "width": 40}, "q": {"anchor": "BOTTOM_LEFT"}}}
                """);
        run = Run.start(game);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    static String anchor(int panel) throws Exception {
        // Reads the anchor of the panel at this index straight from hud.json, so only what was
        // written to disk is checked.
        JsonArray panels = JsonParser.parseString(Files.readString(dir.resolve("hud.json"))).getAsJsonObject().getAsJsonArray("panels");
        return panels.get(panel).getAsJsonObject().getAsJsonObject("config").get("anchor").getAsString();
    }

    @Test
    void setupAndPersonalLayoutCommands() throws Exception {
        // The keys must be registered in this order.
        assertEquals(List.of(ClientSetup.HUD_EDIT_KEY, ClientSetup.HUD_TOGGLE_KEY, ClientSetup.HUD_PANELS_KEY,
                ClientSetup.HUD_CREATOR_KEY), run.launcher.client().options.keyMappings);
        assertTrue(Files.readString(dir.resolve("client_chat_filter.json")).contains("\"rules\": []"));

        // The personal layout moves panel p to the right, 40 wide, all at twice the size.
        String out = run.lines("login Steve", "tick", "frame", "/coloscoreboard layout save-as-default");
        // The background is 428 - 348 = 80 wide: the personal width 40 times the scale 2. The text
        // is drawn at twice the size.
        assertTrue(out.contains("fill 348,0 428,38 #8E000000\ntext 356,8 #FFFFFFFF \"P1\" shadow x2\n"), out);
        assertTrue(out.contains("You need operator permission to save layout defaults."), out);
        // The refused save leaves the file's anchor unchanged.
        assertEquals("TOP_LEFT", anchor(0));

        out = run.lines("logout", "login Steve op=4", "tick", "/coloscoreboard layout save-as-default");
        assertTrue(out.contains("Layout defaults saved for 1 panel(s)"), out);
        // Only the visible p is sent and saved. q stays TOP_LEFT even though the personal layout
        // moves it.
        assertEquals(List.of("TOP_RIGHT", "TOP_LEFT"), List.of(anchor(0), anchor(1)));   // q is hidden: not sent

        out = run.lines("/coloscoreboard layout reset");
        assertTrue(out.contains("Personal layout reset to server defaults."), out);
        // Reset removes every personal override and writes the empty map back to the file.
        assertNull(PersonalHudConfig.get("q"));
        assertTrue(Files.readString(dir.resolve("personal_hud.json")).contains("\"panels\": {}"));
    }

    @Test
    void toggleAndScreenKeys() {
        run.lines("login Steve op=4", "tick");
        // The toggle command hides the whole HUD. The MINUS key shows it again, and the panel text
        // comes back.
        String out = run.lines("/coloscoreboard toggle", "frame");
        assertTrue(out.contains("[chat] [ColoScoreboard] HUD §cdisabled§r.") && !out.contains("P1"), out);
        out = run.lines("key MINUS", "tick", "frame");
        assertTrue(out.contains("[chat] [ColoScoreboard] HUD §aenabled§r.") && out.contains("\"P1\""), out);

        // F8, F9 and F10 open the editor, picker and creator, each closed with Escape. The creator
        // command opens the creator a second time.
        out = run.lines("key F8", "tick", "key ESCAPE", "key F9", "tick", "key ESCAPE", "key F10", "tick", "key ESCAPE",
                "/coloscoreboard creator", "tick", "key ESCAPE");
        assertTrue(out.contains("opened HudEditScreen") && out.contains("opened PanelPickerScreen"), out);
        assertEquals(2, out.split("opened PanelCreatorScreen").length - 1, out);
        assertFalse(out.contains("[launcher]"), out);
    }
}
