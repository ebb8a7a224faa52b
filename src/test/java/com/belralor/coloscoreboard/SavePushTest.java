/*
 * Checks the two ways layout and panel definitions reach hud.json from a client: the
 * save-as-default command, and a SavePanelPayload push. Each needs op level 2; only level 4 may
 * set server commands on actions. The file holds panel a, whose element stores a server command,
 * and panel b. A joined player with the mod stays for the whole class, so every accepted save can
 * be seen pushed to them. The tests change the shared config in turn.
 */
package com.belralor.coloscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.JsonConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.belralor.coloscoreboard.hud.HudClientHandler;
import com.belralor.coloscoreboard.network.SavePanelPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Run;

/** save_layout from /coloscoreboard layout save-as-default and save_panel pushes. */
class SavePushTest {
    @TempDir
    static Path game;
    static Run run;
    static Path hudJson;

    @BeforeAll
    static void start() throws Exception {
        // hud.json is written once here and rewritten by the saves, and the tests read it back
        // from this path.
        hudJson = game.resolve("config/coloscoreboard/hud.json");
        Files.createDirectories(hudJson.getParent());
        Files.writeString(hudJson, """
                {"panels": [{"id": "a", "elements": [
                               {"id": "e", "actions": [{"type": "server_action", "serverCommand": "say stored"}]}]},
                            {"id": "b"}]}
                """);
        run = Run.start(game);
        // This joiner receives the HudConfigPayload that each accepted save pushes to modded
        // players.
        run.lines("join Jo mod");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /**
     * Sends the JSON as the local client would; "wait 0" collects whatever the server then prints.
     */
    static String push(String json) {
        PacketDistributor.sendToServer(new SavePanelPayload(json));
        return run.lines("wait 0");
    }

    static HudConfig.PanelDef panel(String id) {
        // Fails the test through orElseThrow when no panel has the id.
        return HudConfig.getPanels().stream().filter(p -> p.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void layoutSaveAsDefaultWritesHudJsonAndPushes() throws Exception {
        run.lines("login Lee op=2");
        PersonalHudConfig.PanelOverride ov = new PersonalHudConfig.PanelOverride();
        ov.anchor = "TOP_LEFT";
        ov.offsetX = 0.25f;
        ov.offsetY = 0.5f;
        ov.width = 99;
        ov.backgroundOpacity = 0.75f;
        // The personal override is what save-as-default copies into the server's layout for panel
        // a.
        PersonalHudConfig.savePanelOverrides(Map.of("a", ov));
        String out = run.lines("/coloscoreboard layout save-as-default", "logout");
        assertTrue(out.contains("[chat] [ColoScoreboard] §aLayout defaults saved for 1 panel(s)"), out);
        assertTrue(out.contains("[to Jo] HudConfigPayload"), out);
        // The file is parsed back with the mod's own Gson, so the five written fields can be
        // compared as typed values.
        HudConfig.PanelConfig c = JsonConfig.GSON.fromJson(Files.readString(hudJson), HudConfig.Data.class).panels.get(0).config;
        assertEquals(List.of("TOP_LEFT", 0.25f, 0.5f, 99, 0.75f),
                List.of(c.anchor, c.offsetX, c.offsetY, c.width, c.backgroundOpacity));
    }

    @Test
    void panelPushMergesRemovesAndKeepsServerCommands() throws Exception {
        run.lines("login Lee op=2");
        // The push updates a's title, adds c and removes b. At op 2, a's stored server command is
        // kept, and the command on c's new element is cleared to "". The reply therefore counts 1
        // new, 1 updated, 1 removed.
        String out = push("""
                {"panels": [{"id": "a", "title": "A2", "elements": [
                               {"id": "e", "actions": [{"type": "server_action", "serverCommand": "say other"}]}]},
                            {"id": "c", "elements": [
                               {"id": "x", "actions": [{"type": "server_action", "serverCommand": "say evil"}]}]}],
                 "removed": ["b"]}
                """);
        assertTrue(out.contains("Saved: 1 new panel(s), 1 updated, 1 removed."), out);
        assertTrue(out.contains("[to Jo] HudConfigPayload"), out);
        List<String> ids = HudConfig.getPanels().stream().map(p -> p.id).toList();
        // An updated panel keeps its place, and a new one is appended at the end.
        assertEquals("a", ids.get(0));
        assertEquals("c", ids.get(ids.size() - 1));
        assertFalse(ids.contains("b"));
        assertEquals("A2", panel("a").title);
        assertEquals("say stored", panel("a").elements.get(0).actions.get(0).serverCommand);
        assertEquals("", panel("c").elements.get(0).actions.get(0).serverCommand);
        String file = Files.readString(hudJson);
        // The file on disk matches memory: the new title and the kept command are written, and the
        // refused command is not.
        assertTrue(file.contains("\"A2\"") && file.contains("say stored") && !file.contains("say evil"), file);

        // Joins every current id in quotes with commas, for example two panels a and c give
        // "a","c". A push removing all of them is refused and the ids stay as they were.
        String all = HudConfig.getPanels().stream().map(p -> '"' + p.id + '"').reduce((x, y) -> x + "," + y).orElseThrow();
        out = push("{\"removed\": [" + all + "]}");
        assertTrue(out.contains("Rejected: this push would remove every panel."), out);
        assertEquals(ids, HudConfig.getPanels().stream().map(p -> p.id).toList());
        run.lines("logout");
    }

    @Test
    void belowOpTwoIsRefusedAndOpFourSetsServerCommands() {
        // At op 1 both the command and the push are refused.
        run.lines("login Lee op=1");
        PersonalHudConfig.PanelOverride ov = new PersonalHudConfig.PanelOverride();
        ov.width = 42;
        PersonalHudConfig.savePanelOverrides(Map.of("a", ov));
        String out = run.lines("/coloscoreboard layout save-as-default")
                + push("{\"panels\": [{\"id\": \"low\"}]}");
        assertTrue(out.contains("You need operator permission to save layout defaults."), out);
        assertTrue(out.contains("You need operator permission to push panel definitions."), out);
        // Neither the pushed panel low nor the width 42 override reached the server config.
        assertTrue(HudConfig.getPanels().stream().noneMatch(p -> p.id.equals("low") || p.config.width == 42));

        run.lines("logout", "login Lee op=4");
        // At op 4 the server command is stored as sent, and the new panel is also pushed to the
        // local client.
        push("""
                {"panels": [{"id": "d", "elements": [
                   {"id": "x", "actions": [{"type": "server_action", "serverCommand": "say ok"}]}]}]}
                """);
        assertEquals("say ok", panel("d").elements.get(0).actions.get(0).serverCommand);
        assertTrue(HudClientHandler.getPanelDefs().stream().anyMatch(p -> p.id.equals("d")));
        run.lines("logout");
    }
}
