/*
 * Checks the HUD frame that a scripted client session draws from one hud.json, and the fetching of
 * images named by URL. start() serves a 4x3 PNG and a text body from a loopback HTTP server. It
 * then writes panels whose remote URLs point at that server, starts the session and logs in an
 * operator. Both tests read frame output from the same session. hits counts requests per path, so
 * the remote test can tell first fetches from retries.
 */
package com.belralor.coloscoreboard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** Panels drawn on the HUD (427x240 GUI), and remote images fetched from a local HTTP server. */
class HudFrameTest {
    @TempDir
    static Path game;
    static Run run;
    static HttpServer http;
    /**
     * Request count per URL path. It is a concurrent map because the server's handler thread
     * writes it while the test thread reads it.
     */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    static String base;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The only valid image served is a 4x3 RGB PNG, which is why the remote blits report
        // [4x3].
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which base reads back below.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.merge(p, 1, Integer::sum);
            // Only /red.png gets image bytes; every other path gets a text body. So /bad.png is an
            // image by content type alone, and /not.txt fails on both counts.
            byte[] body = p.equals("/red.png") ? png.toByteArray() : "not a png".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".png") ? "image/png" : "text/plain");
            // The exact body length is sent with the headers, ahead of the body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        Files.createDirectories(game.resolve("config/coloscoreboard"));
        // The config has to be on disk before Run.start, which starts the session on this game
        // directory.
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), """
                {"refreshIntervalTicks": 1, "panels": [
                  {"id": "plain", "config": {"anchor": "TOP_LEFT", "offsetX": 0.1, "offsetY": 0.05, "width": 100,
                     "backgroundColor": "#102030", "backgroundOpacity": 0.5, "lineSpacing": 12, "padding": 3, "minFontScale": 0.6},
                   "elements": [
                     {"id": "a", "template": "&aHi {player}"},
                     {"id": "long", "template": "This line is too long for the panel"},
                     {"id": "fit", "template": "Twenty chars, scaled"},
                     {"id": "img", "type": "image", "resource": "minecraft:textures/x.png", "imageWidth": 16, "imageHeight": 16},
                     {"id": "icon", "template": "{minecraft:textures/y.png}x"},
                     {"id": "hid", "template": "secret", "defaultHidden": true}]},
                  {"id": "fancy", "title": "Stats", "config": {"style": "fancy", "anchor": "BOTTOM_RIGHT", "offsetX": 0,
                     "offsetY": 0, "width": 80, "showAboveChat": true}, "elements": [{"id": "b", "template": "B"}]},
                  {"id": "off", "defaultEnabled": false, "elements": [{"id": "c", "template": "OFFPANEL"}]},
                  {"id": "remote", "config": {"anchor": "TOP_LEFT", "offsetX": 0, "offsetY": 0.5}, "elements": [
                     {"id": "r", "template": "A{image:BASE/red.png}B"},
                     {"id": "row", "type": "image", "resource": "BASE/red.png", "imageWidth": 12, "imageHeight": 9},
                     {"id": "t", "template": "{image:BASE/not.txt}{image:BASE/bad.png}"}]}]}
                """.replace("BASE", base));
        run = Run.start(game);
        // The tick after login lets the panels reach the client; {player} then renders as Steve.
        run.lines("login Steve op=4", "tick");
    }

    @AfterAll
    static void stop() {
        run.close();
        http.stop(0);
    }

    @Test
    void panelsAreDrawnWhereTheirAnchorsPutThemInTheirStyle() {
        // Plain panel: offsetX 0.1 of 427 is 42.7, drawn at 43, and offsetY 0.05 of 240 is 12;
        // width 100 ends at 143. Rows start at 12+3=15 and step 12, 12, 12, then 16 for the image
        // and 12 for the icon line, reaching 79; the 3 px padding gives the bottom at 82. Alpha 7F
        // is 127, half of 255 rounded down. The long line stops at x0.60, its minFontScale.
        String frame = run.lines("frame");
        // plain: background at half opacity, 3 px padding, 12 px lines, a 16 px image row
        assertTrue(frame.contains("""
                fill 43,12 143,82 #7F102030
                text 46,15 #FFFFFFFF "§aHi Steve" shadow
                text 46,27 #FFFFFFFF "This line is too long for the panel" shadow x0.60
                text 46,39 #FFFFFFFF "Twenty chars, scaled" shadow x0.78
                blit minecraft:textures/x.png 46,51 16x16
                blit minecraft:textures/y.png 46,67 8x8
                text 55,67 #FFFFFFFF "x" shadow
                """), frame);
        // fancy: frame, centred title between rules, inner box
        assertTrue(frame.contains("fill 349,196 425,238 #E0EAE0C0\n"), frame);
        assertTrue(frame.contains("""
                fill 352,203 367,204 #E09A8850
                fill 407,203 422,204 #E09A8850
                text 372,199 #E0FFFFFF "Stats"
                fill 352,211 422,212 #E09A8850
                fill 351,213 423,232 #867A6820
                fill 352,214 422,231 #E0DED4AE
                text 355,217 #FFFFFFFF "B" shadow
                """), frame);
        // Neither the defaultHidden element nor the defaultEnabled false panel may be drawn.
        assertFalse(frame.contains("secret") || frame.contains("OFFPANEL"), frame);

        // With the chat open only showAboveChat panels stay.
        frame = run.lines("key T", "frame", "key ESCAPE");
        // Key T opens the chat; only fancy, which has showAboveChat, still draws. ESCAPE closes
        // the chat for the next command.
        assertTrue(frame.contains("\"B\"") && !frame.contains("Hi Steve"), frame);

        // Toggling the off panel makes it drawn. The same call toggles it back, so later frames
        // see the config's defaults again.
        frame = run.lines("/coloscoreboard panel toggle off", "tick", "frame", "/coloscoreboard panel toggle off");
        assertTrue(frame.contains("OFFPANEL"), frame);
    }

    @Test
    void remoteImagesAreFetchedOnceAndRetriedOnlyAfterANewConfig() throws Exception {
        // Expected texture id: coloscoreboard:remote/ followed by the first 16 bytes of the
        // SHA-256 of the full URL, as 32 hex digits.
        String rl = "coloscoreboard:remote/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((base + "/red.png").getBytes(StandardCharsets.UTF_8)), 0, 16);
        // This first frame is taken only to set the fetches going; awaitHits then waits for them.
        run.lines("frame");
        awaitHits(1);
        String frame = run.lines("frame");
        // In element r the image sits inline at 8x8 between "A" and "B". The row element draws it
        // at its configured 12x9. [4x3] is the size of the PNG served.
        assertTrue(frame.contains("blit " + rl + " 10,124 8x8 [4x3]\ntext 19,124 #FFFFFFFF \"B\" shadow\nblit " + rl
                + " 4,135 12x9 [4x3]\n"), frame);
        assertTrue(frame.contains("textures " + rl + " 4x3"), frame);
        // Three more ticks and 200 ms give the client time to ask again. The counts staying at 1
        // show that neither the loaded image nor the two failed URLs were requested again.
        run.lines("tick 3", "wait 200", "frame");
        assertEquals(Map.of("/red.png", 1, "/not.txt", 1, "/bad.png", 1), hits);

        // A console reload sends a new config, after which every URL, failed ones included, is
        // requested once more.
        run.lines("console coloscoreboard reload", "frame");
        awaitHits(2);
        assertEquals(Map.of("/red.png", 2, "/not.txt", 2, "/bad.png", 2), hits);
    }

    /** Ticks until every URL was asked for n times and the answers were handled. */
    static void awaitHits(int n) {
        // Up to 200 rounds of 25 ms and a tick. The loop ends early once all three paths have n
        // hits and the texture manager lists a remote texture. Reaching the limit only ends the
        // loop; the assertions after it decide the outcome.
        for (int i = 0; i < 200 && !(hits.size() == 3 && hits.values().stream().allMatch(h -> h == n)
                && run.launcher.client().getTextureManager().describe().contains("remote/")); i++) {
            run.lines("wait 25", "tick");
        }
        // A last pause and tick let the client finish with the answers that completed the count.
        run.lines("wait 100", "tick");
    }
}
