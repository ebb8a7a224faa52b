/*
 * Checks popup cards drawn on the client of a scripted session, in two popup styles. writeConfig
 * rewrites hud.json with no panels, short timings (0.2 s shown, 1 s fade, at most two stacked) and
 * one chat filter rule. start() writes the plain style before the session starts. The test later
 * writes fancy and reloads it from the console.
 */
package com.belralor.coloscoreboard.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** Popup cards sent by an operator's command (or a chat filter rule), as the local client draws them. */
class PopupTest {
    @TempDir
    static Path game;
    static Run run;

    static void writeConfig(String style) throws Exception {
        // The style is substituted into the text. The \\n in the text block becomes a JSON newline
        // escape, which splits the rule's popup into a title and a body line.
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), """
                {"panels": [], "popup": {"style": "STYLE", "dropPixels": 0, "fadeInSecs": 0, "displaySeconds": 0.2,
                   "fadeSeconds": 1, "maxStack": 2},
                 "chatFilter": [{"id": "g", "rules": [{"pattern": "^Two", "template": "Title\\nBody {message}"}]}]}
                """.replace("STYLE", style));
    }

    @BeforeAll
    static void start() throws Exception {
        // writeConfig does not create the directory, so it is made here first.
        Files.createDirectories(game.resolve("config/coloscoreboard"));
        writeConfig("plain");
        run = Run.start(game);
        run.lines("login Steve op=4", "tick");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    void popupsAreDrawnAsCardsStackedUpToMaxStackAndFadeOut() throws Exception {
        String frame = run.lines("/coloscoreboard popup @a Hello", "frame");
        // The card is centred: 195 to 231 has its middle at 213, about half of the 427 px wide
        // GUI.
        assertTrue(frame.contains("fill 195,8 231,21 #70000000\ntext 198,10 #FF1A1A0A \"Hello\"\n"), frame);
        frame = run.lines("wait 400", "frame");
        // 400 ms is past the 0.2 s display time, so the card is still drawn but fading, no longer
        // at full alpha FF.
        assertTrue(frame.contains("\"Hello\"") && !frame.contains("#FF1A1A0A"), frame);
        frame = run.lines("wait 1000", "frame");
        // After 1.4 s in all, the 1 s fade has also ended.
        assertFalse(frame.contains("Hello"), frame);

        frame = run.lines("/coloscoreboard popup @a P1", "/coloscoreboard popup @a P2", "/coloscoreboard popup @a P3", "frame");
        // With maxStack 2 the oldest card, P1, is dropped.
        assertTrue(frame.contains("\"P2\"") && frame.contains("\"P3\"") && !frame.contains("P1"), frame);
        // Lets the stacked cards expire before the style changes.
        run.lines("wait 1300", "frame");

        writeConfig("fancy");
        frame = run.lines("console coloscoreboard reload", "/coloscoreboard popup @a styled pokeball 00FF00 Hi there", "frame");
        // The styled popup's text colour 00FF00 is drawn at full alpha as #FF00FF00, next to the
        // pokeball icon.
        assertTrue(frame.contains("fill 155,12 271,46 #FFEAE0C0\n"), frame);
        assertTrue(frame.contains("""
                fill 156,15 184,43 #FF283820
                fill 157,15 183,16 #FF6B7C4A
                fill 156,16 157,42 #FF6B7C4A
                fill 157,16 183,42 #FF3D5240
                blit minecraft:pokeball 157,16 26x26
                text 199,24 #FF00FF00 "Hi there"
                """), frame);
        // "Two lines" matches ^Two, so the filter rule builds a card whose body fills in
        // {message}.
        frame = run.lines("wait 1300", "frame", "chat Two lines", "frame");
        assertTrue(frame.contains("""
                text 161,16 #FF1A1A0A "Title"
                fill 161,27 265,28 #FF9A8850
                text 161,30 #FF3A3020 "Body Two lines" x0.80
                """), frame);
    }
}
