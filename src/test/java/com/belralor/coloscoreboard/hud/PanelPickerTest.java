/*
 * Checks the F9 panel picker, whose changes are saved to personal_hud.json at once while the
 * screen stays open. Each test gives the server new panels through open(), which rewrites
 * hud.json, reloads it from the console and opens the picker. The rows list each panel followed by
 * its elements. Their buttons show or hide, move up or down, and a pair above them changes the
 * global scale.
 */
package com.belralor.coloscoreboard.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** F9 panel picker: scale, panel and element visibility, order, scrolling, closing. */
class PanelPickerTest {
    @TempDir
    static Path game;
    static Run run;

    // Six rows: scale buttons at y 64-74 (− at x 359-389); row buttons from y 87 every 14 px; Close at 298-338, 176-186.
    static final String SIX_ROWS = """
            {"id": "stats", "config": {"anchor": "TOP_LEFT", "offsetX": 0, "offsetY": 0, "style": "plain"},
             "elements": [{"id": "name", "template": "{player}"}, {"id": "line", "template": "Line B"},
              {"id": "badge", "template": "", "overlay": true}]},
            {"id": "side", "config": {"anchor": "TOP_RIGHT", "style": "plain"}, "elements": [{"id": "s1", "template": "Side"}]}""";

    @BeforeAll
    static void start() {
        run = Run.start(game);
        run.lines("login Steve op=4", "tick 60");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Gives the server these panels, reloads them and opens the picker. */
    static void open(String panels) throws Exception {
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), "{\"panels\": [" + panels + "]}");
        // tick 60 lets the reloaded config reach the client before the picker opens.
        run.lines("console coloscoreboard reload", "tick 60", "key F9", "tick");
    }

    static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/coloscoreboard/personal_hud.json")))
                .getAsJsonObject();
    }

    @Test
    void togglesOrderAndScaleAreKeptAndCloseF9OrAClickOutsideCloses() throws Exception {
        open(SIX_ROWS);
        // One press of + raises the global scale by 0.05.
        float scale = PersonalHudConfig.getGlobalScale() + 0.05f;
        // Rows from y 87 are stats, name, line, badge, side and s1. y 148 falls in side's row from
        // 143, and y 120 in line's row from 115.
        String out = run.lines("click 400 148", "click 373 120", "frame");   // Hide on side; ↑ on line
        assertTrue(out.contains("[chat] [ColoScoreboard] Panel §eside§r §cdisabled§r."), out);
        assertTrue(out.contains("\"§7○ side\""), out);
        assertTrue(out.contains("text 394,144 #FFFFFFFF \"§aShow\""), out);
        // line is now drawn before name in the HUD.
        assertTrue(out.indexOf("\"Line B\"") < out.indexOf("\"Steve\""), out);
        assertFalse(out.contains("\"Side\""), out);
        // The new element order is saved at once, before the picker closes.
        assertEquals("[\"line\",\"name\",\"badge\"]", saved().getAsJsonObject("elementOrder").get("stats").toString());

        // After the move, name is the second element row, at 115.
        out = run.lines("click 400 118", "click 400 69", "frame");             // Hide on name, now the second row; +
        assertFalse(out.contains("\"Steve\""), out);
        // The label shows the scale as a whole percentage.
        assertTrue(out.contains(String.format("\"§7Scale: §e%.0f%%\"", scale * 100)), out);
        assertEquals("[\"name\"]", saved().getAsJsonObject("hiddenElements").get("stats").toString());
        assertEquals(scale, saved().get("globalScale").getAsDouble(), 1e-4);

        // Closes, reopens with F9, then drags from a point inside the window.
        out = run.lines("click 318 181", "key F9", "tick", "drag 300 100 100 100");
        assertEquals(1, out.split("closed PanelPickerScreen").length - 1, out);   // a press inside keeps it open
        out = run.lines("click 100 100");
        assertTrue(out.contains("[screen] closed PanelPickerScreen"), out);
        // F9 also closes the picker it opened.
        out = run.lines("key F9", "tick", "key F9", "tick");
        assertTrue(out.contains("[screen] opened PanelPickerScreen\n[screen] closed PanelPickerScreen"), out);
    }

    @Test
    void reorderSkipsOverlaysAndStopsAtTheTopAndResetDropsTheOverride() throws Exception {
        // Row buttons: the panel's at y 101, then a, ov, c every 14 px; ↑ at x 369-378, ↓ at 380-389, Hide/Reset at 391-421.
        open("""
                {"id": "order", "elements": [{"id": "a", "template": "A"},
                 {"id": "ov", "template": "", "overlay": true}, {"id": "c", "template": "C"}]}""");
        // ↓ on a moves it past the overlay ov to after c. c is then first, so its ↑ changes
        // nothing.
        run.lines("click 384 118", "click 373 118");                            // ↓ on a, then ↑ on c, now first
        assertEquals("[\"c\",\"ov\",\"a\"]", saved().getAsJsonObject("elementOrder").get("order").toString());
        run.lines("click 400 118");
        assertEquals("[\"c\"]", saved().getAsJsonObject("hiddenElements").get("order").toString());
        // With c hidden, its button reads Reset. Pressing it drops c's override rather than
        // marking c as shown.
        String out = run.lines("click 400 118", "frame", "key ESCAPE");         // Reset
        assertFalse(saved().getAsJsonObject("hiddenElements").has("order"));
        assertFalse(saved().getAsJsonObject("shownElements").has("order"));
        // c is listed as back on its default.
        assertTrue(out.contains("\"§8  · §7c §8(default)\""), out);
    }

    @Test
    void holdingAButtonRepeatsAndSavesOnRelease() throws Exception {
        open(SIX_ROWS);
        double before = PersonalHudConfig.getGlobalScale();
        // Holding − repeats it for as long as the button is held.
        run.lines("mousedown 370 69", "wait 400", "frame");                    // − held
        // The file holds only the first step's scale; repeats are saved on release.
        assertEquals(before - 0.05, saved().get("globalScale").getAsDouble(), 1e-4);
        // After 400 ms the scale is below the start minus 0.09, so at least two steps were taken.
        assertTrue(PersonalHudConfig.getGlobalScale() < before - 0.09);
        run.lines("mouseup 370 69", "key ESCAPE");
        // Releasing the button saves the scale reached.
        assertEquals(PersonalHudConfig.getGlobalScale(), saved().get("globalScale").getAsDouble(), 1e-6);
    }

    @Test
    void longListsScrollByWheelAndScrollbar() throws Exception {
        StringBuilder els = new StringBuilder();
        // Sixteen elements with only an id, e1 to e16, joined by commas.
        for (int i = 1; i <= 16; i++) els.append(i > 1 ? "," : "").append("{\"id\": \"e").append(i).append("\"}");
        // 17 rows from y 41 under a 205 px window: 33 px of scroll.
        open("{\"id\": \"big\", \"elements\": [" + els + "]}");
        String out = run.lines("scroll 300 100 -1", "frame");
        // The trailing space keeps e10 to e16 from matching.
        assertFalse(out.contains("§7e1 "), out);
        assertTrue(out.contains("text 227,43 #FFAAAAAA \"§8  · §7e2 §8(default)\""), out);
        // Dragging the scrollbar at x 421 to the bottom scrolls to the end, which moves e2 from y
        // 43 up to 38.
        out = run.lines("drag 421 80 421 200", "frame", "key ESCAPE");
        assertTrue(out.contains("text 227,38 #FFAAAAAA \"§8  · §7e2 §8(default)\""), out);
    }
}
