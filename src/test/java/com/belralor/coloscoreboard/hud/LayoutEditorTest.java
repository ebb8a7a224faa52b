/*
 * Checks the F8 layout editor in one session whose server layout has two plain panels. Each test
 * first resets the personal layout and opens the editor, then edits with mouse and keys. Escape
 * closes the editor, and the test reads personal_hud.json, where edits are saved per panel id
 * together with overlay offsets. open() runs first in every test so that one test's edits do not
 * carry into the next.
 */
package com.belralor.coloscoreboard.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** F8 layout editor: moves, snapping, resize, overlay offsets, opacity, keys, undo/redo, saving. */
class LayoutEditorTest {
    @TempDir
    static Path game;
    static Run run;

    // "stats" sits at 43,24 (80x41) with its overlay box at 53,29 (20x10); "side" at 346,24 (60x19).
    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createDirectories(game.resolve("config/coloscoreboard"));
        Files.writeString(dir.resolve("hud.json"), """
                {"panels": [
                 {"id": "stats", "config": {"anchor": "TOP_LEFT", "offsetX": 0.1, "offsetY": 0.1, "width": 80,
                   "style": "plain", "backgroundOpacity": 0.5},
                  "elements": [{"id": "name", "template": "{player}"}, {"id": "b", "template": "Line B"},
                   {"id": "c", "template": "Line C"},
                   {"id": "badge", "template": "", "overlay": true, "overlayX": 10, "overlayY": 5,
                    "imageWidth": 20, "imageHeight": 10}]},
                 {"id": "side", "config": {"anchor": "TOP_RIGHT", "offsetX": 0.05, "offsetY": 0.1, "width": 60,
                   "style": "plain"}, "elements": [{"id": "s1", "template": "Side"}]}]}""");
        run = Run.start(game);
        run.lines("login Steve op=4", "tick 60");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Starts from the server layout and opens the editor. */
    static void open() {
        // The reset drops earlier personal edits, so every test starts from the positions given
        // above.
        run.lines("/coloscoreboard layout reset", "key F8", "tick");
    }

    /**
     * Parses the personal file anew on each call, so it reflects the last save.
     */
    static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/coloscoreboard/personal_hud.json")))
                .getAsJsonObject();
    }

    static JsonObject panel(String id) throws Exception {
        return saved().getAsJsonObject("panels").getAsJsonObject(id);
    }

    @Test
    void editsAreSavedOnEscapeAndTheHudDrawsThem() throws Exception {
        open();
        // The panel ends up past the screen's middle on both axes, which is why its anchor becomes
        // BOTTOM_RIGHT.
        String out = run.lines(
                "drag 100 50 300 180",                      // into the bottom-right quadrant: x 243, y 154
                "drag 320 192 340 192",                     // the corner handle: width 80 -> 100
                "drag 240 163 250 173",                     // the overlay box, now at 233,159: moved by 10,10
                "hold LEFT_CONTROL", "scroll 260 180 1", "scroll 260 180 1", "release LEFT_CONTROL",
                "key ESCAPE", "frame");
        assertTrue(out.contains("[screen] closed HudEditScreen"), out);
        JsonObject p = panel("stats");
        assertEquals("BOTTOM_RIGHT", p.get("anchor").getAsString());
        assertEquals(0.2436, p.get("offsetX").getAsDouble(), 1e-4);   // (427 - 243 - 80) / 427
        assertEquals(0.1875, p.get("offsetY").getAsDouble(), 1e-4);   // (240 - 154 - 41) / 240
        assertEquals(100, p.get("width").getAsInt());
        // Each Ctrl+scroll step raises the opacity by 0.05: 0.5 becomes 0.6.
        assertEquals(0.6, p.get("backgroundOpacity").getAsDouble(), 1e-4);
        // The saved offset is the 10,10 the overlay box was dragged by.
        assertEquals("[10,10]", saved().getAsJsonObject("overlayOffsets").getAsJsonObject("stats").get("badge").toString());
        // Right-anchored, the wider panel grows to the left: 427 - 104 - 100 = 223.
        assertTrue(out.contains("fill 223,154 323,195 #99000000\ntext 227,158 #FFFFFFFF \"Steve\""), out);
    }

    @Test
    void dragsSnapToEdgesAndPanelsButNotWithAlt() throws Exception {
        open();
        // Dragging stats left by 40 puts it at x 3, near enough to snap to the left edge. The
        // frame shows that snap as a guide while the button is still held.
        String out = run.lines("mousedown 100 50", "mouse 60 50", "frame", "mouseup 60 50");
        assertTrue(out.contains("fill 0,0 1,240 #AAFFAA00"), out);             // guide at the screen's left edge
        // Dragged down 44 px, side's top is at 68, 3 px below stats' bottom at 65, so it snaps
        // flush onto it.
        run.lines("drag 380 30 380 74");                                        // side's top 3 px below stats' bottom
        // With Alt held, the 3 px move from the snapped x 0 is kept as is.
        run.lines("hold LEFT_ALT", "drag 20 50 23 50", "release LEFT_ALT", "key ESCAPE");
        assertEquals(0.007, panel("stats").get("offsetX").getAsDouble(), 1e-4); // 3 / 427, not snapped back to 0
        assertEquals(65 / 240.0, panel("side").get("offsetY").getAsDouble(), 1e-4);
        // Moving side down does not change its anchor.
        assertEquals("TOP_RIGHT", panel("side").get("anchor").getAsString());
    }

    @Test
    void nudgesCoalesceIntoOneUndoAndRedoRestores() throws Exception {
        open();
        // After the selecting click come three 1 px RIGHT nudges and a shift+DOWN.
        run.lines("click 100 50", "key RIGHT", "key RIGHT", "key RIGHT", "key shift+DOWN", "click 100 50 right");
        // By the third undo no history is left.
        String out = run.lines("key Z", "key Z", "key Z", "frame");
        assertTrue(out.contains("\"§7Nothing to undo\""), out);
        run.lines("key Y", "key ESCAPE");
        // A single redo restores every nudge at once (43+3 = 46 and 24+5 = 29), so all four nudges
        // share one undo entry.
        assertEquals(46 / 427.0, panel("stats").get("offsetX").getAsDouble(), 1e-4);
        assertEquals(29 / 240.0, panel("stats").get("offsetY").getAsDouble(), 1e-4);
    }

    @Test
    void tabCyclesHelpSwallowsAClickAndRightClickResetsAnOverlay() throws Exception {
        open();
        // TAB and shift+TAB move the selection, and H opens the help overlay.
        String out = run.lines("key TAB", "key shift+TAB", "key H", "frame");
        assertTrue(out.contains("\"§bHUD Layout Editor — Controls\""), out);
        // This click only closes the help; it does not select stats under the cursor.
        out = run.lines("click 100 50", "frame");
        assertFalse(out.contains("Controls"), out);
        assertTrue(out.contains("text 347,14 #FFFFAA00 \"side\""), out);      // still selected, not stats
        // Drags stats' overlay box, then right-clicks it where it now sits. The reset removes the
        // panel's entry from overlayOffsets.
        run.lines("drag 60 33 70 43", "click 70 43 right", "key ESCAPE");
        assertFalse(saved().getAsJsonObject("overlayOffsets").has("stats"));
    }
}
