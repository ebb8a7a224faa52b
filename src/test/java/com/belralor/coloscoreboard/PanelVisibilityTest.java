/*
 * Checks what a player's panel visibility goes through: the hello on login that sends config, chat
 * filter and visibility, the panel list and toggle commands, the per-world saved state across
 * restarts, and Escape in the HUD menu. Panels a and b capture the mouse, c is hidden by default,
 * and d has no title. The server-side state is read back with PanelVisibilitySavedData and the
 * client side with HudClientHandler, so each step is checked on both ends.
 */
package com.belralor.coloscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.data.PanelVisibilitySavedData;
import com.belralor.coloscoreboard.hud.HudClientHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** The hello, /coloscoreboard panel list and toggle, saved visibility across restart, Escape in the HUD menu. */
class PanelVisibilityTest {
    @TempDir
    static Path game;
    static Run run;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config/coloscoreboard"));
        // The chat filter rule g hides any chat line containing "secret".
        Files.writeString(game.resolve("config/coloscoreboard/hud.json"), """
                {"panels": [{"id": "a", "title": "Alpha", "config": {"capturesMouse": true}},
                            {"id": "b", "title": "Beta", "config": {"capturesMouse": true}},
                            {"id": "c", "title": "Gamma", "defaultEnabled": false},
                            {"id": "d"}],
                 "chatFilter": [{"id": "g", "rules": [{"pattern": "secret"}]}]}
                """);
        run = Run.start(game);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    @Test
    void helloGetsConfigFilterAndVisibilityAndLogoutForgetsIt() {
        // The second chat line shows that the filter cancels only matching lines.
        String out = run.lines("login Ann", "chat a secret line", "chat a plain line");
        ServerPlayer ann = run.player("Ann");
        assertTrue(ColoScoreboardMod.HUD_SERVER.isModAware(ann));
        // The client gets the panel definitions in file order, and the disabled set starts as the
        // defaults, here only c.
        assertEquals(List.of("a", "b", "c", "d"), HudClientHandler.getPanelDefs().stream().map(p -> p.id).toList());
        assertEquals(Set.of("c"), HudClientHandler.getDisabledPanels());
        assertFalse(out.contains("secret"), out);
        assertTrue(out.contains("[chat] a plain line"), out);

        run.lines("logout");
        // Logging out clears the mod-aware mark for this player.
        assertFalse(ColoScoreboardMod.HUD_SERVER.isModAware(ann));
    }

    @Test
    void listAndToggleKeepTheirStateAcrossRestartAndTheWorldsSaveDecides() throws Exception {
        // Listing from the console fails because the command needs a player.
        String out = run.lines("login Ben op=2", "join Jo mod", "/coloscoreboard panel list",
                "console coloscoreboard panel list");
        // Each line shows the id, the title in quotes when there is one, and the state. Panel d
        // has no title, so one space follows its id.
        assertTrue(out.contains("§6Panels (4):\n  §fa  §7\"Alpha\" §8(§avisible§8)\n  §fb  §7\"Beta\" §8(§avisible§8)\n"
                + "  §fc  §7\"Gamma\" §8(§chidden§8)\n  §fd §8(§avisible§8)\n"), out);
        assertTrue(out.contains("[server] A player is required to run this command here"), out);

        // Toggling c enables it and toggling a hides it, so this player's disabled set goes from
        // {c} to {a}. The last command toggles d for the joined player, whose set goes from {c} to
        // {c, d}.
        out = run.lines("/coloscoreboard panel toggle c", "/coloscoreboard panel toggle a",
                "/coloscoreboard panel toggle zz", "/coloscoreboard panel toggle d Jo");
        assertTrue(out.contains("[chat] [ColoScoreboard] Panel §ec§r §aenabled§r."), out);
        assertTrue(out.contains("[chat] [ColoScoreboard] Unknown panel: §ezz§r"), out);
        assertEquals(Set.of("a"), HudClientHandler.getDisabledPanels());
        // The payload prints a set, whose order is not fixed, so both orders are accepted.
        assertTrue(out.matches("(?s).*\\[to Jo] PanelVisibilityPayload disabledIds=\\[(c, d|d, c)].*"), out);
        assertTrue(out.contains("[to Jo] [chat] [ColoScoreboard] Panel §ed§r §cdisabled§r."), out);
        // The saved data is keyed by player UUID, so the joined player's entry is separate from
        // the logged-in player's.
        assertEquals(Set.of("c", "d"), PanelVisibilitySavedData.get(run.launcher.server()).getDisabled(run.player("Jo").getUUID()));

        // After restart the saved state for the logged-in player comes back: a hidden, c visible.
        out = run.lines("restart", "/coloscoreboard panel list");
        assertTrue(out.contains("§fa  §7\"Alpha\" §8(§chidden§8)\n  §fb  §7\"Beta\" §8(§avisible§8)\n"
                + "  §fc  §7\"Gamma\" §8(§avisible§8)\n"), out);
        assertEquals(Set.of("a"), HudClientHandler.getDisabledPanels());

        // Another world's save (here none) decides, not what an earlier server held in memory.
        Files.delete(game.resolve("world/data/coloscoreboard_panels"));
        // With the saved file deleted, the restarted server falls back to the defaults, so only c
        // is hidden again.
        run.lines("restart");
        assertEquals(Set.of("c"), HudClientHandler.getDisabledPanels());
        run.lines("logout");
    }

    @Test
    void escapeInTheHudMenuHidesItsPanelsButBeingReplacedDoesNot() {
        // Logging in with a and b enabled, both of which capture the mouse, opens the HUD menu.
        String out = run.lines("login Cy");
        assertTrue(out.contains("[screen] opened HudMenuScreen"), out);
        ServerPlayer cy = run.player("Cy");
        // Escape goes through HudMenuScreen.onClose, which asks the server to close a and b, so
        // all three are hidden and saved.
        run.lines("key ESCAPE");
        assertEquals(Set.of("a", "b", "c"), HudClientHandler.getDisabledPanels());
        assertEquals(Set.of("a", "b", "c"), PanelVisibilitySavedData.get(run.launcher.server()).getDisabled(cy.getUUID()));

        // The picker replacing the menu leaves a visible, since only Escape closes panels.
        out = run.lines("/coloscoreboard panel toggle a", "key F9", "tick");
        assertTrue(out.contains("[screen] opened PanelPickerScreen"), out);
        assertEquals(Set.of("b", "c"), HudClientHandler.getDisabledPanels());
        assertEquals(Set.of("b", "c"), PanelVisibilitySavedData.get(run.launcher.server()).getDisabled(cy.getUUID()));
        run.lines("logout");
    }
}
