package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.JsonConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.belralor.coloscoreboard.data.PanelVisibilitySavedData;
import com.belralor.coloscoreboard.inserter.InsertionResolver;
import com.belralor.coloscoreboard.network.ChatFilterConfigPayload;
import com.belralor.coloscoreboard.network.HudConfigPayload;
import com.belralor.coloscoreboard.network.HudValuesPayload;
import com.belralor.coloscoreboard.network.PanelVisibilityPayload;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side HUD state:
 * – tracks mod-aware players
 * – per-player panel visibility
 * – periodic value snapshot push
 * – click-action dispatch
 */
public class HudServerHandler {

    private static final Type FILTER_GROUPS_TYPE =
        new TypeToken<List<HudConfig.ChatFilterGroup>>() {}.getType();

    private final Set<UUID> modAwarePlayers = ConcurrentHashMap.newKeySet();

    // ── Per-player visibility state ──────────────────────────────────────────
    // disabledPanels: panels hidden from this player (complement of active set)
    // enabledPanels:  panels explicitly enabled by this player beyond defaults
    // Default-enabled panels are implicit when a panel id is in NEITHER set.
    private final Map<UUID, Set<String>> disabledPanels = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> enabledPanels  = new ConcurrentHashMap<>();

    // ── Action cooldown ───────────────────────────────────────────────────────
    private static final long ACTION_COOLDOWN_MS = 250L;
    private final Map<UUID, Long> lastActionMs = new ConcurrentHashMap<>();

    private int tickCounter = 0;

    // ── Client hello ────────────────────────────────────────────────────────

    public void onClientHello(ServerPlayer player) {
        modAwarePlayers.add(player.getUUID());
        ColoScoreboardMod.LOGGER.debug("[{}] Client mod detected for {}.",
            "coloscoreboard", player.getGameProfile().getName());
        // Restore saved visibility on first hello this session
        UUID uuid = player.getUUID();
        // An existing entry means visibility is already in memory, either from an earlier hello
        // (logout keeps the maps) or from a toggle made before this hello. In either case the
        // saved data is not reloaded.
        if (!disabledPanels.containsKey(uuid)) {
            MinecraftServer server = player.getServer();
            if (server != null) {
                PanelVisibilitySavedData vd = PanelVisibilitySavedData.get(server);
                Set<String> savedDisabled        = vd.getDisabled(uuid);
                Set<String> savedEnabled         = vd.getExplicitlyEnabled(uuid);
                // Start with previously-disabled panels.
                Set<String> disabled = disabledPanels
                        .computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
                disabled.addAll(savedDisabled);
                // Restore saved explicit-enable overrides.
                enabledPanels.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet())
                        .addAll(savedEnabled);
                // Apply per-panel defaultEnabled=false unless user has an explicit saved state.
                for (HudConfig.PanelDef panel : HudConfig.getPanels()) {
                    // A panel with defaultEnabled=false starts hidden unless the player saved it
                    // as disabled or explicitly enabled. enabledPanels exists so that a panel the
                    // player opened stays open on the next session.
                    if (!panel.defaultEnabled
                            && !savedDisabled.contains(panel.id)
                            && !savedEnabled.contains(panel.id)) {
                        disabled.add(panel.id);
                    }
                }
                ColoScoreboardMod.LOGGER.debug("[{}] Loaded visibility for {}: {} disabled, {} explicitlyEnabled.",
                        "coloscoreboard", player.getGameProfile().getName(),
                        disabled.size(), savedEnabled.size());
            }
        }
        // Sent on every hello, including reconnects, so the client always gets the current config
        // and its own visibility.
        sendConfigPackets(player);
    }

    // ── Server start ────────────────────────────────────────────────────────
    // This one handler serves every server of the game session (each world opened), so the
    // per-player state starts empty and the first hello reads that world's saved visibility.

    public void onServerStarting(ServerStartingEvent event) {
        modAwarePlayers.clear();
        disabledPanels.clear();
        enabledPanels.clear();
        lastActionMs.clear();
    }

    // ── Logout cleanup ──────────────────────────────────────────────────────
    // disabledPanels is not cleared on logout, so toggles survive reconnects.

    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            modAwarePlayers.remove(sp.getUUID());
            // Only the session-scoped state is dropped. Both visibility maps stay, so toggles
            // survive a reconnect without reloading saved data.
            lastActionMs.remove(sp.getUUID());
        }
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public boolean isModAware(ServerPlayer player) {
        return modAwarePlayers.contains(player.getUUID());
    }

    // ── Reload broadcast ─────────────────────────────────────────────────────

    public void broadcastConfig(MinecraftServer server) {
        // Players without the client mod get nothing; they would have no handler for these
        // payloads.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (modAwarePlayers.contains(player.getUUID())) {
                sendConfigPackets(player);
            }
        }
    }

    // ── Panel visibility toggle ───────────────────────────────────────────────

    /**
     * Toggles the named panel for a specific player.
     * Updates the disabled-set, sends an updated PanelVisibilityPayload to the
     * player's client, and persists the change to the world save file.
     *
     * @return the new enabled state (true = now visible), or false if panelId is unknown
     */
    public boolean togglePanel(ServerPlayer player, String panelId) {
        // Unlike the click handlers, this does not require the player to be mod-aware. It only
        // checks that the id exists in the current config.
        boolean exists = HudConfig.getPanels().stream().anyMatch(p -> p.id.equals(panelId));
        if (!exists) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] Unknown panel: §e" + panelId + "§r"));
            return false;
        }
        UUID uuid = player.getUUID();
        Set<String> disabled = disabledPanels.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
        Set<String> enabled  = enabledPanels.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
        boolean nowEnabled;
        // The toggle keeps the two sets disjoint for this panel. The panel ends up in exactly one
        // of disabled or enabled.
        if (disabled.contains(panelId)) {
            // Re-enable: remove from disabled, add to explicitly-enabled.
            disabled.remove(panelId);
            enabled.add(panelId);
            nowEnabled = true;
        } else {
            // Disable: add to disabled, remove from explicitly-enabled.
            disabled.add(panelId);
            enabled.remove(panelId);
            nowEnabled = false;
        }
        // A copy is sent so later changes to the live set do not affect the payload.
        PacketDistributor.sendToPlayer(player,
            new PanelVisibilityPayload(Set.copyOf(disabled)));
        // Persist disabled + explicitly-enabled sets.
        persistVisibility(player);
        player.sendSystemMessage(Component.literal(
                "[ColoScoreboard] Panel §e" + panelId + "§r " + (nowEnabled ? "§aenabled" : "§cdisabled") + "§r."));
        ColoScoreboardMod.LOGGER.debug("[{}] {} toggled panel '{}' → {}.",
            "coloscoreboard", player.getGameProfile().getName(), panelId,
            nowEnabled ? "enabled" : "disabled");
        return nowEnabled;
    }

    // ── HUD values push (every refresh interval) ────────────────────────────

    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        int interval = HudConfig.getRefreshIntervalTicks();
        // An interval of 0 or less turns the push off. With 20, values go out on ticks 20, 40, 60
        // and so on, counted from when this handler was created.
        if (interval <= 0 || tickCounter % interval != 0) return;
        if (modAwarePlayers.isEmpty()) return;

        List<HudConfig.PanelDef> allPanels = HudConfig.getPanels();
        if (allPanels.isEmpty()) return;

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!modAwarePlayers.contains(player.getUUID())) continue;
            // A player with no stored entry is treated as having nothing disabled, so every panel
            // is sent to them.
            Set<String> disabled = disabledPanels.getOrDefault(player.getUUID(), Set.of());
            List<HudValuesPayload.PanelSnapshot> snapshots = new ArrayList<>();
            for (HudConfig.PanelDef panel : allPanels) {
                if (disabled.contains(panel.id)) continue;
                List<HudValuesPayload.RenderRow> rows = new ArrayList<>(panel.elements.size());
                for (HudConfig.ElementDef el : panel.elements) {
                    // Image rows go out as configured. Only text templates are resolved per player
                    // on each push.
                    if ("image".equals(el.type)) {
                        rows.add(HudValuesPayload.RenderRow.image(el.resource, el.imageWidth, el.imageHeight));
                    } else {
                        // Resolved again for every player on each push, because templates depend
                        // on the player.
                        String resolved = InsertionResolver.resolve(el.template, player);
                        rows.add(HudValuesPayload.RenderRow.text(resolved));
                    }
                }
                snapshots.add(new HudValuesPayload.PanelSnapshot(panel.id, rows));
            }
            PacketDistributor.sendToPlayer(player, new HudValuesPayload(snapshots));
        }
    }

    // ── Panel action dispatch ────────────────────────────────────────────────

    /** Called when the client closes a panel with Escape. */
    public void handleClosePanel(ServerPlayer player, String panelId) {
        // Escape-closes from players who never said hello, or for unknown ids, are ignored without
        // a message.
        if (!modAwarePlayers.contains(player.getUUID())) return;
        boolean exists = HudConfig.getPanels().stream().anyMatch(p -> p.id.equals(panelId));
        if (!exists) return;
        UUID uuid = player.getUUID();
        disabledPanels.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(panelId);
        enabledPanels.computeIfAbsent(uuid,  k -> ConcurrentHashMap.newKeySet()).remove(panelId);
        // Always finds the set created just above.
        Set<String> disabled = disabledPanels.getOrDefault(uuid, Set.of());
        PacketDistributor.sendToPlayer(player, new PanelVisibilityPayload(Set.copyOf(disabled)));
        persistVisibility(player);
        ColoScoreboardMod.LOGGER.debug("[{}] close_panel (escape) '{}' for {}", "coloscoreboard", panelId, player.getGameProfile().getName());
    }

    public void handlePanelAction(ServerPlayer player, String panelId, String elementId) {
        if (!modAwarePlayers.contains(player.getUUID())) return;

        // Anti-spam cooldown
        long now = System.currentTimeMillis();
        // The timestamp is stored before the check, so a rejected click also restarts the 250 ms
        // window. Steady clicking faster than that keeps being dropped.
        Long last = lastActionMs.put(player.getUUID(), now);
        if (last != null && now - last < ACTION_COOLDOWN_MS) return;

        // Verify the panel exists and is currently active for this player (anti-spoof)
        Set<String> disabled = disabledPanels.getOrDefault(player.getUUID(), Set.of());
        if (disabled.contains(panelId)) {
            ColoScoreboardMod.LOGGER.warn("[{}] {} sent panel action for disabled panel '{}'",
                    "coloscoreboard", player.getGameProfile().getName(), panelId);
            return;
        }

        HudConfig.PanelDef panel = HudConfig.getPanels().stream()
                .filter(p -> p.id.equals(panelId))
                .findFirst().orElse(null);
        if (panel == null) {
            ColoScoreboardMod.LOGGER.warn("[{}] {} sent action for unknown panel '{}'",
                    "coloscoreboard", player.getGameProfile().getName(), panelId);
            return;
        }

        HudConfig.ElementDef element = panel.elements.stream()
                .filter(e -> e.id.equals(elementId))
                .findFirst().orElse(null);
        // An unknown element id and an element without actions are logged the same way.
        if (element == null || element.actions.isEmpty()) {
            ColoScoreboardMod.LOGGER.warn("[{}] {} sent action for element '{}' with no actions in panel '{}'",
                    "coloscoreboard", player.getGameProfile().getName(), elementId, panelId);
            return;
        }

        MinecraftServer server = player.getServer();
        // Actions run in list order. A close_panel placed before a run_command still lets the
        // command run.
        for (HudConfig.ClickAction action : element.actions) {
            executeAction(player, panelId, action, server);
        }
    }

    private void executeAction(ServerPlayer player, String panelId, HudConfig.ClickAction action,
                                MinecraftServer server) {
        String playerName = player.getGameProfile().getName();
        switch (action.type) {
            case "close_panel" -> {
                // Hide the current panel.
                UUID pUuid = player.getUUID();
                disabledPanels.computeIfAbsent(pUuid, k -> ConcurrentHashMap.newKeySet()).add(panelId);
                enabledPanels.computeIfAbsent(pUuid, k -> ConcurrentHashMap.newKeySet()).remove(panelId);
                Set<String> disabled = disabledPanels.getOrDefault(pUuid, Set.of());
                PacketDistributor.sendToPlayer(player, new PanelVisibilityPayload(Set.copyOf(disabled)));
                persistVisibility(player);
                ColoScoreboardMod.LOGGER.debug("[{}] close_panel '{}' for {}",
                        "coloscoreboard", panelId, playerName);
            }
            case "open_panel" -> {
                // Show a different panel identified by action.command.
                String targetId = action.command;
                // For open_panel, the command field holds the target panel id, not a command.
                if (targetId == null || targetId.isEmpty()) {
                    ColoScoreboardMod.LOGGER.warn("[{}] open_panel action on '{}' has no target panel ID",
                            "coloscoreboard", panelId);
                    break;
                }
                // Verify target exists in current config.
                boolean exists = HudConfig.getPanels().stream().anyMatch(p -> p.id.equals(targetId));
                if (!exists) {
                    ColoScoreboardMod.LOGGER.warn("[{}] open_panel target '{}' not found in config",
                            "coloscoreboard", targetId);
                    break;
                }
                UUID pUuid = player.getUUID();
                // Opening marks the target as explicitly enabled, so a default-disabled target
                // stays visible after reconnecting.
                disabledPanels.computeIfAbsent(pUuid, k -> ConcurrentHashMap.newKeySet()).remove(targetId);
                enabledPanels.computeIfAbsent(pUuid, k -> ConcurrentHashMap.newKeySet()).add(targetId);
                Set<String> disabled = disabledPanels.getOrDefault(pUuid, Set.of());
                PacketDistributor.sendToPlayer(player, new PanelVisibilityPayload(Set.copyOf(disabled)));
                persistVisibility(player);
                ColoScoreboardMod.LOGGER.debug("[{}] open_panel '{}' for {}",
                        "coloscoreboard", targetId, playerName);
            }
            case "run_command" -> {
                if (action.command == null || action.command.isEmpty()) break;
                String raw = action.command.startsWith("/") ? action.command.substring(1) : action.command;
                // Every "{player}" becomes the clicker's profile name, e.g. "tp {player} 0 64 0"
                // for a player named Steve runs "tp Steve 0 64 0".
                String cmd = raw.replace("{player}", playerName);
                // Runs with the clicking player's own command source and permissions. A leading
                // slash is stripped above, so "/spawn" and "spawn" behave the same.
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), cmd);
                ColoScoreboardMod.LOGGER.debug("[{}] run_command '{}' for {}", "coloscoreboard", cmd, playerName);
            }
            case "server_action" -> {
                if (action.serverCommand == null || action.serverCommand.isEmpty()) break;
                String raw = action.serverCommand.startsWith("/") ? action.serverCommand.substring(1) : action.serverCommand;
                String cmd = raw.replace("{player}", playerName);
                // Runs as the server's own command source, not as the clicking player. This is why
                // setting serverCommand through a panel push needs permission level 4.
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd);
                ColoScoreboardMod.LOGGER.debug("[{}] server_action '{}' for {}", "coloscoreboard", cmd, playerName);
            }
            default -> ColoScoreboardMod.LOGGER.warn("[{}] Unknown action type '{}' on element for {}",
                    "coloscoreboard", action.type, playerName);
        }
    }

    // ── Layout save ──────────────────────────────────────────────────────────

    private static final Type PANEL_OVERRIDE_MAP_TYPE =
            new TypeToken<Map<String, PersonalHudConfig.PanelOverride>>() {}.getType();

    /**
     * Saves layout defaults sent by a player with permission level 2. Applies the sent
     * layout overrides to the live {@link HudConfig} Data objects (keyed by panel ID),
     * persists the config to disk, and broadcasts the updated config to all connected
     * mod-aware clients via {@link #broadcastConfig}.
     *
     * <p>Only panels present in HudConfig are updated; unknown IDs are silently ignored.
     * Panels absent from the payload keep their existing positions.
     */
    public void handleSaveLayout(ServerPlayer player, String overridesJson) {
        // Requires permission level 2
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §cYou need operator permission to save layout defaults."));
            return;
        }
        Map<String, PersonalHudConfig.PanelOverride> overrides;
        try {
            overrides = JsonConfig.GSON.fromJson(overridesJson, PANEL_OVERRIDE_MAP_TYPE);
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to parse SaveLayoutPayload from {}: {}",
                    "coloscoreboard", player.getGameProfile().getName(), e.getMessage());
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §cFailed to parse layout data."));
            return;
        }
        // Gson yields null for empty or "null" JSON, so both cases land here.
        if (overrides == null || overrides.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §eNo visible panel overrides to save."));
            return;
        }
        int updated = 0;
        for (HudConfig.PanelDef def : HudConfig.getPanels()) {
            PersonalHudConfig.PanelOverride ov = overrides.get(def.id);
            if (ov == null) continue;
            if (ov.anchor != null && !ov.anchor.isEmpty())
                def.config.anchor = ov.anchor;
            // Negative offsets or opacity, and a width of 0 or less, mean "leave as is". For
            // example offsetX = -1 keeps the current offsetX. These edits go straight onto the
            // live panel config objects.
            if (ov.offsetX >= 0f)        def.config.offsetX        = ov.offsetX;
            if (ov.offsetY >= 0f)        def.config.offsetY        = ov.offsetY;
            if (ov.width > 0)            def.config.width          = ov.width;
            if (ov.backgroundOpacity >= 0f) def.config.backgroundOpacity = ov.backgroundOpacity;
            // Counts every matched panel, even one whose override changed no field.
            updated++;
        }
        HudConfig.save();
        broadcastConfig(player.getServer());
        player.sendSystemMessage(Component.literal(
                "[ColoScoreboard] §aLayout defaults saved for " + updated + " panel(s) and pushed to all clients."));
        ColoScoreboardMod.LOGGER.info("[{}] {} saved layout defaults for {} panel(s).",
                "coloscoreboard", player.getGameProfile().getName(), updated);
    }

    // ── Panel save ───────────────────────────────────────────────────────────

    /** Gson type token for deserialising the client's panel list in one shot. */
    private static final TypeToken<List<HudConfig.PanelDef>> PANEL_DEF_LIST_TYPE =
            new TypeToken<>() {};

    /** Gson type token for a set of ids (used by the {@code removed} envelope field). */
    private static final Type STRING_SET_TYPE =
            new TypeToken<Set<String>>() {}.getType();

    /**
     * Push of edited panel definitions by a player with permission level 2.
     *
     * <p>The client sends a JSON envelope; we merge it into {@link HudConfig}'s in-memory
     * panel list by id, then persist and broadcast. Panels not sent stay as they are.
     * A panel is removed only when the client explicitly lists its id in {@code removed}.
     * A bare JSON array of panels is also accepted and merged the same way, without removals.
     *
     * <p>If the merged list would end up empty the push is rejected — the HUD config must
     * always contain at least one panel. Panels with a blank {@code id} are skipped.
     */
    public void handleSavePanel(ServerPlayer player, String panelsJson) {
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §cYou need operator permission to push panel definitions."));
            return;
        }

        // Accepted envelope: {"panels": [...], "removed": [...]}.
        // Fallback: a bare JSON array of panels, merged without removals.
        List<HudConfig.PanelDef> incoming;
        // Stays empty for a bare array or when "removed" is absent or null.
        Set<String> removedIds = Set.of();
        try {
            JsonElement root = JsonParser.parseString(panelsJson);
            if (root.isJsonObject()) {
                JsonObject obj = root.getAsJsonObject();
                incoming = obj.has("panels")
                        ? JsonConfig.GSON.fromJson(obj.get("panels"), PANEL_DEF_LIST_TYPE)
                        : List.of();
                if (obj.has("removed")) {
                    Set<String> r = JsonConfig.GSON.fromJson(obj.get("removed"), STRING_SET_TYPE);
                    if (r != null) removedIds = r;
                }
            } else {
                incoming = JsonConfig.GSON.fromJson(root, PANEL_DEF_LIST_TYPE);
            }
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to parse SavePanelPayload from {}: {}",
                    "coloscoreboard", player.getGameProfile().getName(), e.getMessage());
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §cFailed to parse panel data."));
            return;
        }
        // An envelope that only lists removals is still processed, even with no panels sent.
        if ((incoming == null || incoming.isEmpty()) && removedIds.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §eNo panel definitions to save."));
            return;
        }
        // From here on a null list is treated as empty; the emptiness check above already allows
        // the removal-only case.
        List<HudConfig.PanelDef> panels = incoming != null ? incoming : List.of();

        // Start from the current panels so untouched panels survive the selective push.
        LinkedHashMap<String, HudConfig.PanelDef> merged = new LinkedHashMap<>();
        // Keyed by panel id, in config order. If two current panels share an id, the later one
        // replaces the earlier.
        for (HudConfig.PanelDef p : HudConfig.getPanels()) {
            merged.put(p.id, p);
        }

        // Only permission level 4 may set serverCommand values.
        final boolean maySetServerCommands = player.hasPermissions(4);

        int added = 0, updated = 0, preserved = 0, rejected = 0;
        for (HudConfig.PanelDef p : panels) {
            // A blank id is skipped before any stripping, so it counts toward none of the totals.
            if (p.id == null || p.id.isBlank()) continue; // a blank id can't be stored or addressed
            if (!maySetServerCommands) {
                rejected += stripServerCommands(p);
            }
            HudConfig.PanelDef existing = merged.get(p.id);
            if (existing != null) {
                preserved += preserveServerOnly(existing, p);
                updated++;
            } else {
                added++;
            }
            // LinkedHashMap.put on an existing key keeps that panel's original position. New ids
            // are appended after all current panels.
            merged.put(p.id, p); // add a new panel or update an existing one, in place
        }

        // Honor explicit deletions — but never the last panel.
        int removed = 0;
        for (String id : removedIds) {
            // An id that is both pushed in "panels" and listed in "removed" is kept; the pushed
            // definition wins.
            boolean reAdded = panels.stream().anyMatch(p -> id.equals(p.id));
            if (!reAdded && merged.remove(id) != null) removed++;
        }

        // Example: the config holds only "main", and the push removes "main" and sends no panels.
        // The whole push is then dropped, including any updates already merged above.
        if (merged.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §cRejected: this push would remove every panel. " +
                    "The config must keep at least one."));
            return;
        }
        // Hands HudConfig a fresh list, in merged order.
        HudConfig.replacePanels(new ArrayList<>(merged.values()));
        HudConfig.save();
        broadcastConfig(player.getServer());
        player.sendSystemMessage(Component.literal(
                "[ColoScoreboard] §aSaved: " + added + " new panel(s), " + updated
                + " updated, " + removed + " removed. Config pushed to all clients."
                + (preserved > 0 ? " §7(" + preserved + " server-only command(s) preserved.)" : "")));
        if (rejected > 0) {
            player.sendSystemMessage(Component.literal(
                    "[ColoScoreboard] §e" + rejected + " server_action command(s) were ignored — " +
                    "setting them requires permission level 4. Edit hud.json directly instead."));
            ColoScoreboardMod.LOGGER.warn("[{}] {} (permission < 4) attempted to set {} serverCommand value(s) via panel push.",
                    "coloscoreboard", player.getGameProfile().getName(), rejected);
        }
        ColoScoreboardMod.LOGGER.info("[{}] {} pushed {} panel definition(s) ({} new, {} updated, {} removed).",
                "coloscoreboard", player.getGameProfile().getName(), panels.size(),
                added, updated, removed);
    }

    /**
     * Clears every non-empty {@code serverCommand} in the given panel's actions.
     * Returns the number cleared.
     */
    private static int stripServerCommands(HudConfig.PanelDef panel) {
        // A panel with no element list has nothing to strip.
        if (panel.elements == null) return 0;
        int dropped = 0;
        for (HudConfig.ElementDef el : panel.elements) {
            if (el == null || el.actions == null) continue;
            for (HudConfig.ClickAction act : el.actions) {
                if (act == null || act.serverCommand == null || act.serverCommand.isEmpty()) continue;
                act.serverCommand = "";
                dropped++;
            }
        }
        return dropped;
    }

    /**
     * Keep the existing {@code serverCommand} for any {@code (element, action index)}
     * where the incoming value arrived blank. Elements are matched by id, actions by index
     * within the element's action list.
     *
     * @return the number of commands preserved from the existing config.
     */
    private static int preserveServerOnly(HudConfig.PanelDef existing, HudConfig.PanelDef incoming) {
        // If either side has no element list, nothing is restored.
        if (existing.elements == null || incoming.elements == null) return 0;
        Map<String, HudConfig.ElementDef> byId = new HashMap<>();
        for (HudConfig.ElementDef el : existing.elements) {
            if (el != null && el.id != null) byId.put(el.id, el);
        }
        int restored = 0;
        for (HudConfig.ElementDef in : incoming.elements) {
            if (in == null || in.id == null || in.actions == null || in.actions.isEmpty()) continue;
            HudConfig.ElementDef old = byId.get(in.id);
            if (old == null || old.actions == null) continue;
            // Actions are paired by position only. If the new list has 2 actions and the old one
            // has 3, only indexes 0 and 1 are compared, and the old third action's command is not
            // carried over.
            int lim = Math.min(in.actions.size(), old.actions.size());
            for (int i = 0; i < lim; i++) {
                HudConfig.ClickAction inAct = in.actions.get(i);
                HudConfig.ClickAction oldAct = old.actions.get(i);
                if (inAct == null || oldAct == null) continue;
                if (oldAct.serverCommand != null && !oldAct.serverCommand.isEmpty()
                        && (inAct.serverCommand == null || inAct.serverCommand.isEmpty())) {
                    inAct.serverCommand = oldAct.serverCommand;
                    restored++;
                }
            }
        }
        return restored;
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private void persistVisibility(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        UUID uuid = player.getUUID();
        Set<String> disabled = disabledPanels.getOrDefault(uuid, Set.of());
        Set<String> enabled  = enabledPanels.getOrDefault(uuid, Set.of());
        // Stores both sets, so the restore in onClientHello can tell "explicitly enabled" apart
        // from "never touched".
        PanelVisibilitySavedData.get(server).setState(uuid, disabled, enabled);
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private void sendConfigPackets(ServerPlayer player) {
        // Full HUD config, serialised for the client.
        String configJson = JsonConfig.CLIENT_GSON.toJson(HudConfig.get(),
            HudConfig.Data.class);
        PacketDistributor.sendToPlayer(player, new HudConfigPayload(configJson));
        // Send the chat filter groups.
        String rulesJson = JsonConfig.GSON.toJson(
            HudConfig.getChatFilterGroups(), FILTER_GROUPS_TYPE);
        PacketDistributor.sendToPlayer(player, new ChatFilterConfigPayload(rulesJson));
        // Send the current disabled-panel set for this player (client applies visibility).
        Set<String> disabled = disabledPanels.getOrDefault(player.getUUID(), Set.of());
        // The client takes visibility from this set alone. A panel id absent from it is shown.
        PacketDistributor.sendToPlayer(player, new PanelVisibilityPayload(disabled));
    }
}
