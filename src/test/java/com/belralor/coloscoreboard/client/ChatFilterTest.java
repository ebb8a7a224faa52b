/*
 * Checks the chat filter that turns matching chat lines into popups on the client. The server's
 * rules from hud.json apply first, then the client's own rules from client_chat_filter.json.
 * Server rules arrive only while logged in and are dropped on logout. The test also covers a
 * pattern that does not compile, a rule that keeps the line, a rule that skips player chat, and a
 * rule dropped for too much backtracking.
 */
package com.belralor.coloscoreboard.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** Chat lines reaching the client run through the server's rules (hud.json), then the client's own. */
class ChatFilterTest {
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createDirectories(game.resolve("config/coloscoreboard"));
        // The popup style keeps one popup on screen for 60 seconds, with no drop and no fade, so
        // each frame shows only the newest popup. "bad[" does not compile, and "(.*a){12}$" can
        // backtrack heavily.
        Files.writeString(dir.resolve("hud.json"), """
                {"panels": [], "popup": {"style": "plain", "dropPixels": 0, "fadeInSecs": 0, "displaySeconds": 60, "maxStack": 1},
                 "chatFilter": [{"id": "g", "iconResource": "minecraft:textures/icon.png", "color": "#AA0000", "rules": [
                   {"pattern": "(?<who>\\\\w+) caught a (?<mon>\\\\w+)!", "template": "{who} got {mon} for {player}: {message}",
                    "ignorePlayerChat": true},
                   {"pattern": "^keep", "cancel": false, "template": "kept"},
                   {"pattern": "^secret", "template": "hidden"},
                   {"pattern": "bad[", "template": "never"},
                   {"pattern": "(.*a){12}$", "template": "many a"}]}]}
                """);
        // The client's own rule matches "caught", so it sees the player-chat lines the server rule
        // skips.
        Files.writeString(dir.resolve("client_chat_filter.json"), """
                [{"id": "c", "rules": [{"pattern": "caught", "template": "client saw {message}"}]}]
                """);
        run = Run.start(game);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)   // a runaway pattern must not hang the build
    void matchingLinesAreCancelledAndBecomePopups() {
        // stderr is captured only around login, when the server rules are compiled; finally
        // restores it even if the login fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            run.lines("login Steve", "tick");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Invalid server filter pattern \"bad[\""), log.toString());

        // The system line matches the named-group rule: the chat line is cancelled, and the popup
        // draws the icon, then the filled template in the rule's colour.
        String out = run.lines("chat Ash caught a Pikachu!", "frame");
        assertFalse(out.contains("[chat]"), out);
        assertTrue(out.contains("blit minecraft:textures/icon.png 63,10 10x10\n"
                + "text 76,10 #FFAA0000 \"Ash got Pikachu for Steve: Ash caught a Pikachu!\""), out);

        // With ignorePlayerChat the server rule skips this player line, and the client rule
        // catches it.
        out = run.lines("chat <Ash> Ash caught a Pikachu!", "frame");
        assertTrue(!out.contains("[chat]") && out.contains("#FF1A1A0A \"client saw <Ash> Ash caught a Pikachu!\""), out);

        // With cancel false the line stays in chat and the popup still appears.
        out = run.lines("chat keep this", "frame");
        assertTrue(out.contains("[chat] keep this\n") && out.contains("\"kept\""), out);

        // Twelve a's match "(.*a){12}$", so this line is cancelled.
        out = run.lines("chat aaaaaaaaaaaa", "frame");
        assertTrue(!out.contains("[chat]") && out.contains("\"many a\""), out);
        // Too much backtracking: the rule is dropped for the session, so the same line now passes.
        String slow = "a".repeat(40) + "b";
        out = run.lines("chat " + slow, "chat aaaaaaaaaaaa");
        assertTrue(out.contains("[chat] " + slow + "\n[chat] aaaaaaaaaaaa\n"), out);

        // Logged out, the server's rules are gone; the client's own stay.
        out = run.lines("chat secret plan", "logout", "chat secret plan", "chat Ash caught a Mew!");
        // While logged in the first line is cancelled by ^secret. After logout only the client
        // rule is left: the repeated line prints, and the "caught" line is cancelled. Exactly one
        // chat line remains.
        assertTrue(out.equals("[chat] secret plan\n"), out);
    }
}
