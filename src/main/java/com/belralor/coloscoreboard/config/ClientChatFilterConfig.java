package com.belralor.coloscoreboard.config;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.hud.ChatFilterHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Loads client-side chat filter rules from {@code config/coloscoreboard/client_chat_filter.json}.
 *
 * <h3>File format</h3>
 * Same JSON schema as the {@code chatFilter} array in {@code hud.json}.
 * See {@code PLACEHOLDERS.md} for the full rule schema.
 *
 * <h3>If the file does not exist</h3>
 * A starter file is generated automatically with a single comment group explaining the format.
 */
public final class ClientChatFilterConfig {

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    private static final Type LIST_TYPE =
            new TypeToken<List<HudConfig.ChatFilterGroup>>() {}.getType();

    private ClientChatFilterConfig() {}

    /**
     * Loads {@code client_chat_filter.json} and hands the parsed groups to
     * {@link ChatFilterHandler#applyClientRules}. Writes a starter file if none exists.
     */
    public static void load() {
        Path path = configPath();

        // A missing file only gets a starter written; nothing is applied until the next call to
        // load finds it.
        if (!Files.exists(path)) {
            writeStarter(path);
            return;
        }

        try (Reader r = Files.newBufferedReader(path)) {
            // Gson returns null for an empty file. A null or empty list skips applyClientRules, so
            // this call hands over no rules.
            List<HudConfig.ChatFilterGroup> groups = GSON.fromJson(r, LIST_TYPE);
            if (groups != null && !groups.isEmpty()) {
                ChatFilterHandler.applyClientRules(groups);
                ColoScoreboardMod.LOGGER.info("[{}] Loaded {} client chat filter group(s).",
                        "coloscoreboard", groups.size());
            }
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.warn("[{}] Failed to load client_chat_filter.json: {}",
                    "coloscoreboard", e.getMessage());
        }
    }

    private static void writeStarter(Path path) {
        try {
            Files.createDirectories(path.getParent());
            // Gson ignores the unknown "_comment" key. The single group has an empty rules list,
            // so loading the starter as-is hands over one group with no rules.
            String starter = """
                    [
                      {
                        "_comment": "Add filter groups here. Each group has an id, label, optional iconResource + color, and a list of rules. See PLACEHOLDERS.md for the full rule schema. Delete this comment group and restart to apply real rules.",
                        "id": "_example",
                        "label": "Example (no active rules)",
                        "iconResource": "",
                        "color": "",
                        "rules": []
                      }
                    ]
                    """;
            Files.writeString(path, starter);
            ColoScoreboardMod.LOGGER.info("[{}] Generated starter client_chat_filter.json.",
                    "coloscoreboard");
        } catch (Exception e) {
            // A failed write is only logged. The next load sees no file and tries again.
            ColoScoreboardMod.LOGGER.warn("[{}] Failed to write client_chat_filter.json: {}",
                    "coloscoreboard", e.getMessage());
        }
    }

    private static Path configPath() {
        // Resolved under the game directory on every call, so Minecraft must already be
        // initialised.
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("coloscoreboard").resolve("client_chat_filter.json");
    }
}
