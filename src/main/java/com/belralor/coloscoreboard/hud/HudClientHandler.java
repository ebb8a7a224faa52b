package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.JsonConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.belralor.coloscoreboard.network.ClientHelloPayload;
import com.belralor.coloscoreboard.network.HudValuesPayload;
import com.belralor.coloscoreboard.network.SaveLayoutPayload;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All state is static and client-only. Fields are replaced as whole immutable values, and readers
 * copy each one to a local once per use.
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class HudClientHandler {

    /**
     * Static-only holder; never instantiated.
     */
    private HudClientHandler() {
    }

    // ─── Client state fields ──────────────────────────────────────────────────

    private static volatile List<HudConfig.PanelDef>              panelDefs      = List.of();
    /** Popup notification config received from server. Never null. */
    private static volatile HudConfig.PopupConfig clientPopupConfig = new HudConfig.PopupConfig();
    private static volatile Map<String, List<HudValuesPayload.RenderRow>> currentRows = Map.of();
    private static volatile Set<String>                            disabledPanels = Set.of();
    private static volatile boolean hudVisible = true;

    /** Set when HudMenuScreen should open but another screen was active; opens once it closes. */
    private static boolean menuOpenPending = false;
    /** Current GUI scale used to convert logical render coords to actual mouseX/Y coords.
     *  Set in onRenderGui before each frame; default 1 for when no local override is active. */
    private static float activeGuiScale = 1.0f;
    /** registerClick with coordinates converted from logical (scaled) to actual screen pixels. */
    private static void registerClick(String panelId, String elemId,
            int lx1, int ly1, int lx2, int ly2, String tooltip) {
        // Example: with a global scale of 1.5, a logical x of 100 registers as 150. This matches
        // the mouse position divided by the window GUI scale that onRenderGui passes to
        // PanelClickHandler.
        PanelClickHandler.register(panelId, elemId,
            toScreen(lx1), toScreen(ly1), toScreen(lx2), toScreen(ly2), tooltip);
    }
    /** Converts a logical (pre-scale) GUI coordinate to an actual screen pixel coordinate. */
    private static int toScreen(int v) { return Math.round(v * activeGuiScale); }

    // Fancy panel layout constants
    private static final int FP_OUTER       = 5;   // outer padding
    private static final int FP_INNER       = 3;   // inner box padding
    private static final int FP_TITLE       = 12;  // height of title row

    // Default HUD anchor when a panel config specifies none.
    private static final String DEFAULT_ANCHOR = "BOTTOM_RIGHT";

    // Vanilla hotbar geometry in GUI-scaled pixels (used by HOTBAR_LEFT / HOTBAR_RIGHT anchors).
    private static final int HOTBAR_HALF_W = 91;  // half of the 182-px hotbar texture
    private static final int HOTBAR_HEIGHT = 22;  // hotbar bar height

    // ─── State mutators (called from packet handlers) ──────────────────────────

    public static void applyConfig(String configJson) {
        try {
            // Gson returns null for empty input; the state is then kept, but cached images are
            // still evicted.
            HudConfig.Data data = JsonConfig.GSON.fromJson(configJson, HudConfig.Data.class);
            if (data != null) {
                // List.copyOf throws on a null panels list. The catch then leaves the previous
                // panels in place and skips the cache eviction.
                panelDefs = List.copyOf(data.panels);
                // A config without a popup section keeps the previously received popup settings.
                if (data.popup != null) clientPopupConfig = data.popup;
            }
            // Evict stale remote images whose URLs may have changed with the new config.
            RemoteImageCache.invalidateAll();
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to parse HudConfigPayload: {}", "coloscoreboard", e.getMessage());
        }
    }

    /** Returns the popup notification config received from the server. Never null. */
    public static HudConfig.PopupConfig getClientPopupConfig() { return clientPopupConfig; }

    public static void applyValues(List<HudValuesPayload.PanelSnapshot> snapshots) {
        // When two snapshots share a panelId, the later one wins.
        Map<String, List<HudValuesPayload.RenderRow>> map = new HashMap<>(snapshots.size());
        for (HudValuesPayload.PanelSnapshot snap : snapshots) {
            map.put(snap.panelId(), snap.rows());
        }
        // Map.copyOf rejects null ids or row lists, and the immutable map is published in one
        // volatile write. Renderers copy the reference once per frame and never see a half-built
        // map.
        currentRows = Map.copyOf(map);
    }

    public static void applyVisibility(Set<String> disabled) {
        // Set.copyOf rejects null ids and collapses duplicates.
        disabledPanels = Set.copyOf(disabled);
        updateMenuScreen();
    }

    /**
     * Opens HudMenuScreen while any enabled panel captures the mouse, and closes it when none
     * does.
     */
    private static void updateMenuScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        List<HudConfig.PanelDef> defs     = panelDefs;
        Set<String>              disabled = disabledPanels;

        List<String> active = defs.stream()
            .filter(p -> p.config.capturesMouse && !disabled.contains(p.id))
            .map(p -> p.id)
            .collect(Collectors.toList());

        boolean menuOpen = mc.screen instanceof HudMenuScreen;

        // Clearing the pending flag stops onClientTick from reopening a menu that is no longer
        // needed.
        if (active.isEmpty()) {
            menuOpenPending = false;
            if (menuOpen) mc.setScreen(null);
            return;
        }

        if (menuOpen) return; // already open

        // Another screen (chat, inventory, etc.) is open — don't replace it.
        // Mark pending so we open as soon as that screen closes.
        if (mc.screen != null) {
            // onClientTick retries via updateMenuScreen once mc.screen becomes null.
            menuOpenPending = true;
            return;
        }

        menuOpenPending = false;
        mc.setScreen(new HudMenuScreen(active));
    }

    public static void toggle() {
        hudVisible = !hudVisible;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(
                "[ColoScoreboard] HUD " + (hudVisible ? "\u00a7aenabled" : "\u00a7cdisabled") + "\u00a7r."));
        }
    }

    // ─── Accessors ───────────────────────────────────────────────────────────

    public static List<HudConfig.PanelDef>         getPanelDefs()    { return panelDefs; }
    /** Returns the current panel rows keyed by panel ID. */
    public static Map<String, List<HudValuesPayload.RenderRow>> getCurrentRows() { return currentRows; }
    public static Set<String>                      getDisabledPanels(){ return disabledPanels; }

    // ─── Client-side event subscribers ───────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, the pending menu and all key bindings are left untouched until the
        // next tick with a player.
        if (mc.player == null) return;

        // Open the pending menu screen once the chat/other screen has closed.
        if (menuOpenPending && mc.screen == null) {
            // Re-evaluates from scratch, so a panel disabled while waiting cancels the pending
            // open.
            updateMenuScreen();
        }
        // A screen opened from the menu below replaces it; the menu reopens once that one closes.
        boolean fromMenu = mc.screen instanceof HudMenuScreen;

        // consumeClick runs before the screen check, so a press made while another screen is open
        // is discarded rather than kept for later.
        if (ClientSetup.HUD_EDIT_KEY.consumeClick()
                && (mc.screen == null || mc.screen instanceof HudMenuScreen)) {
            mc.setScreen(new HudEditScreen());
        }

        if (ClientSetup.HUD_TOGGLE_KEY.consumeClick()) {
            toggle();
        }

        // Toggle the panel-visibility picker
        if (ClientSetup.HUD_PANELS_KEY.consumeClick()) {
            // The same key both opens and closes the picker (PanelPickerScreen passes it on).
            if (mc.screen instanceof PanelPickerScreen) {
                mc.setScreen(null);
            } else if (mc.screen == null || mc.screen instanceof HudMenuScreen) {
                mc.setScreen(new PanelPickerScreen());
            }
        }

        // Open the Panel Creator
        if (ClientSetup.HUD_CREATOR_KEY.consumeClick()
                && (mc.screen == null || mc.screen instanceof HudMenuScreen)) {
            mc.setScreen(new PanelCreatorScreen());
        }
        if (fromMenu && !(mc.screen instanceof HudMenuScreen)) menuOpenPending = true;
    }

    @SubscribeEvent
    public static void onLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        try {
            // The catch treats UnsupportedOperationException as the server lacking this mod's
            // channel; the HUD then simply receives no data.
            PacketDistributor.sendToServer(ClientHelloPayload.INSTANCE);
            ColoScoreboardMod.LOGGER.debug("[{}] Sent ClientHelloPayload.", "coloscoreboard");
        } catch (UnsupportedOperationException e) {
            ColoScoreboardMod.LOGGER.info("[{}] Server does not have ColoScoreboard — HUD disabled.", "coloscoreboard");
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything returns to its initial state so the next server starts with a visible, empty
        // HUD.
        panelDefs      = List.of();
        clientPopupConfig = new HudConfig.PopupConfig();
        currentRows    = Map.of();
        disabledPanels = Set.of();
        hudVisible     = true;
        menuOpenPending = false;
        // A JSON null clears the old server's chat-filter rules; the client's own rules stay.
        ChatFilterHandler.applyRules("null");
        // Discard any cached remote images — they belong to the old server's config.
        RemoteImageCache.invalidateAll();

        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen instanceof HudMenuScreen) {
            mc.setScreen(null);
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(
            Commands.literal("coloscoreboard")
                // ── Toggle ────────────────────────────────────────────────────
                .then(Commands.literal("toggle")
                    .executes(ctx -> { toggle(); return 1; })
                )
                // ── Panel Creator ─────────────────────────────────────────────
                .then(Commands.literal("creator")
                    .executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (mc.player == null) return 0;
                        // Deferred through mc.execute so the screen is set as a client task rather
                        // than inside command execution.
                        mc.execute(() -> mc.setScreen(new PanelCreatorScreen()));
                        return 1;
                    })
                )
                // ── Layout save ───────────────────────────────────────────────
                // Saves overrides for panels that are currently VISIBLE, sending them
                // to the server.
                .then(Commands.literal("layout")
                    // /coloscoreboard layout save-as-default
                    // Sends current personal overrides for all visible panels to the server.
                    .then(Commands.literal("save-as-default")
                        .executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (mc.player == null) return 0;
                            // Only overrides for panels that are both defined by the server and
                            // currently enabled are sent. A return of 0 marks the case where
                            // nothing was sent.
                            Map<String, PersonalHudConfig.PanelOverride> all = PersonalHudConfig.getMutableCopy();
                            Map<String, PersonalHudConfig.PanelOverride> visible = new HashMap<>();
                            for (HudConfig.PanelDef def : panelDefs) {
                                if (disabledPanels.contains(def.id)) continue;
                                PersonalHudConfig.PanelOverride ov = all.get(def.id);
                                if (ov != null) visible.put(def.id, ov);
                            }
                            if (visible.isEmpty()) {
                                mc.player.sendSystemMessage(Component.literal(
                                    "[ColoScoreboard] \u00a7eNo personal layout overrides on visible panels to save. " +
                                    "Use F8 to adjust positions first."));
                                return 0;
                            }
                            // Serialized as a JSON object keyed by panel id.
                            String json = JsonConfig.GSON.toJson(visible);
                            PacketDistributor.sendToServer(new SaveLayoutPayload(json));
                            mc.player.sendSystemMessage(Component.literal(
                                "[ColoScoreboard] Sending layout to server..."));
                            return 1;
                        })
                    )
                    // /coloscoreboard layout reset
                    // Clears all personal overrides and reverts the HUD to the
                    // server-side defaults.
                    .then(Commands.literal("reset")
                        .executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            // Clears all local overrides with two empty maps; nothing is sent to
                            // the server.
                            PersonalHudConfig.saveAllPersonal(Map.of(), Map.of());
                            if (mc.player != null) {
                                mc.player.sendSystemMessage(Component.literal(
                                    "[ColoScoreboard] \u00a7aPersonal layout reset to server defaults."));
                            }
                            return 1;
                        })
                    )
                )
        );
    }

    // ─── HUD rendering ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!hudVisible) return;
        List<HudConfig.PanelDef> defs = panelDefs;
        if (defs.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Map<String, List<HudValuesPayload.RenderRow>> rows = currentRows;
        Set<String> disabled = disabledPanels;
        GuiGraphics graphics = event.getGuiGraphics();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        boolean isMenuScreen    = mc.screen instanceof HudMenuScreen;
        boolean isPickerScreen  = mc.screen instanceof PanelPickerScreen;
        boolean isCreatorScreen = mc.screen instanceof PanelCreatorScreen;
        boolean isEditScreen    = mc.screen instanceof HudEditScreen;

        // Global GUI scale: default is 1x.
        // When scale != 1, we wrap all rendering in a push/scale/pop so every
        // panel, element, and overlay scales uniformly — and adjust registerClick
        // calls via the activeGuiScale field.
        float gScale = PersonalHudConfig.getGlobalScale();
        // Epsilon comparison skips the pose push for scales that are effectively 1.
        boolean useScale = Math.abs(gScale - 1.0f) > 0.001f;
        activeGuiScale = useScale ? gScale : 1.0f;

        if (useScale) {
            graphics.pose().pushPose();
            graphics.pose().scale(gScale, gScale, 1f);
            // The layout is computed on a shrunken logical canvas that the pose scale then
            // stretches back. Example: 480 GUI px at a scale of 1.5 gives 320 logical px, so
            // anchors still land at the real screen edges.
            screenW = Math.round(screenW / gScale);
            screenH = Math.round(screenH / gScale);
        }

        for (HudConfig.PanelDef def : defs) {
            if (disabled.contains(def.id)) continue;
            // This uses break rather than continue: no panel is drawn while the creator or editor
            // is open, but the tooltip check below still runs.
            if (isCreatorScreen || isEditScreen) break; // hide in-world HUD while editing
            // Hide when a screen is open (e.g. chat) unless showAboveChat is set.
            // HudMenuScreen and PanelPickerScreen always show panels.
            if (mc.screen != null && !def.config.showAboveChat
                    && !isMenuScreen && !isPickerScreen) continue;
            List<HudValuesPayload.RenderRow> panelRows = rows.get(def.id);
            // Panels with no values yet, or with an empty row list, are skipped rather than drawn
            // as empty frames.
            if (panelRows == null || panelRows.isEmpty()) continue;

            // Resolve effective config, applying personal overrides on top of server defaults
            HudConfig.PanelConfig effCfg = applyPersonalConfig(def.id, def.config);

            int panelH = computePanelHeight(def, effCfg, panelRows);
            int drawX  = resolvePanelX(effCfg, screenW, effCfg.width);
            int drawY  = resolvePanelY(effCfg, screenH, panelH);

            renderPanelAt(graphics, mc, def, effCfg, panelRows, drawX, drawY, true);
        }

        // Pop the global scale matrix (only if we pushed one) so the tooltip
        // renders at real resolution.
        if (useScale) graphics.pose().popPose();

        // Draw tooltip on top of everything (outside scale so coordinates are actual screen pixels)
        double guiScale = mc.getWindow().getGuiScale();
        // Converts window pixels to GUI-scaled coordinates, the same space toScreen produces for
        // click regions.
        double mx = mc.mouseHandler.xpos() / guiScale;
        double my = mc.mouseHandler.ypos() / guiScale;
        String tip = PanelClickHandler.getTooltipAt(mx, my);
        if (tip != null) {
            int tipX = (int) mx + 8;
            int tipY = (int) my - 4;
            int realW = mc.getWindow().getGuiScaledWidth();
            int realH = mc.getWindow().getGuiScaledHeight();
            int tipW  = mc.font.width(tip) + 6;
            // Keeps the tooltip inside the right edge. Example: realW 320, width 60, mouse at 300
            // gives tipX 308; 368 exceeds 318, so tipX becomes 258.
            if (tipX + tipW > realW - 2) tipX = realW - tipW - 2;
            // Keeps the tooltip above the bottom edge by the line height plus 4 px.
            if (tipY + mc.font.lineHeight + 4 > realH) tipY = realH - mc.font.lineHeight - 4;
            graphics.fill(tipX - 2, tipY - 1, tipX + tipW - 2, tipY + mc.font.lineHeight + 1, 0xCC000000);
            graphics.drawString(mc.font, tip, tipX, tipY, 0xFFEEEEEE, false);
        }
    }

    /**
     * Returns a copy of {@code cfg} with personal HUD overrides applied.
     * If no override exists, returns {@code cfg} unchanged.
     */
    private static HudConfig.PanelConfig applyPersonalConfig(String panelId, HudConfig.PanelConfig cfg) {
        // Personal overrides use "unset" sentinels: a negative offset or opacity, a width of 0 or
        // less, or a null or empty anchor falls back to the server value. An override therefore
        // cannot set a negative offset. Only anchor, offsets, width and opacity can be overridden;
        // every other field is copied from cfg, so a new PanelConfig field must be copied here or
        // it reverts to its default.
        PersonalHudConfig.PanelOverride ov = PersonalHudConfig.get(panelId);
        if (ov == null) return cfg;
        // A fresh object is built so the server's def.config is never mutated by personal
        // overrides.
        HudConfig.PanelConfig c = new HudConfig.PanelConfig();
        c.anchor               = (ov.anchor != null && !ov.anchor.isEmpty()) ? ov.anchor : cfg.anchor;
        c.offsetX              = ov.offsetX >= 0f ? ov.offsetX : cfg.offsetX;
        c.offsetY              = ov.offsetY >= 0f ? ov.offsetY : cfg.offsetY;
        c.width                = ov.width > 0 ? ov.width : cfg.width;
        c.backgroundColor      = cfg.backgroundColor;
        c.backgroundOpacity    = ov.backgroundOpacity >= 0f ? ov.backgroundOpacity : cfg.backgroundOpacity;
        c.textColor            = cfg.textColor;
        c.lineSpacing          = cfg.lineSpacing;
        c.padding              = cfg.padding;
        c.style                = cfg.style;
        c.showAboveChat        = cfg.showAboveChat;
        c.scaleLongLines       = cfg.scaleLongLines;
        c.minFontScale         = cfg.minFontScale;
        c.linkColor            = cfg.linkColor;
        c.capturesMouse        = cfg.capturesMouse;
        return c;
    }

    /**
     * Returns the indices [0..n-1] in the rendering order expected for this panel.
     * Honours HUD-editor drag-drop ordering (PersonalHudConfig.getElementOrder);
     * elements not present in the saved order are appended in their natural
     * (server-supplied) order. Missing/extra entries in the saved order are tolerated.
     */
    public static int[] orderedElementIndices(HudConfig.PanelDef def) {
        // Example: elements [a, b, c] with saved order [c, x, a, c] gives [2, 0, 1]. The unknown
        // id x is skipped, the repeated c is ignored, and b is appended in natural order. Every
        // index 0..n-1 appears exactly once.
        final int n = def.elements.size();
        List<String> order = PersonalHudConfig.getElementOrder(def.id);
        if (order.isEmpty()) {
            int[] natural = new int[n];
            for (int i = 0; i < n; i++) natural[i] = i;
            return natural;
        }
        // Build id → index lookup
        Map<String, Integer> idToIdx = new HashMap<>(n * 2);
        for (int i = 0; i < n; i++) idToIdx.put(def.elements.get(i).id, i);
        int[] result = new int[n];
        boolean[] used = new boolean[n];
        int w = 0;
        for (String id : order) {
            Integer i = idToIdx.get(id);
            if (i != null && !used[i]) { result[w++] = i; used[i] = true; }
        }
        // Defensive: append any elements not present in saved order (config drift)
        for (int i = 0; i < n; i++) {
            if (!used[i]) result[w++] = i;
        }
        return result;
    }

    /** Total height in pixels of the visible non-overlay rows. */
    private static int visibleInlineContentHeight(HudConfig.PanelDef def,
            HudConfig.PanelConfig cfg, List<HudValuesPayload.RenderRow> rows) {
        // Element i pairs with row i; surplus elements or rows are ignored. The order does not
        // matter here because only a sum is taken.
        int lim = Math.min(def.elements.size(), rows.size());
        int sum = 0;
        for (int i = 0; i < lim; i++) {
            HudConfig.ElementDef el = def.elements.get(i);
            if (el.overlay) continue;
            if (PersonalHudConfig.isElementHidden(def.id, el)) continue;
            sum += rowHeight(rows.get(i), cfg.lineSpacing);
        }
        return sum;
    }

    /** Computes the total pixel height of a panel based on style. */
    public static int computePanelHeight(HudConfig.PanelDef def, HudConfig.PanelConfig cfg, List<HudValuesPayload.RenderRow> rows) {
        // Must stay in step with the panelH sum in renderFancyAt, or clicks and anchoring will
        // disagree with what is drawn. Example with a title and 20 px of rows: 10 outer + 15 title
        // + 2 + (6 + 20) box + 2 = 55; without a title it is 40.
        int content = visibleInlineContentHeight(def, cfg, rows);
        if ("fancy".equals(cfg.style)) {
            boolean hasTitle = def.title != null && !def.title.isEmpty();
            int contentH = FP_INNER * 2 + content;
            return FP_OUTER * 2 + (hasTitle ? FP_TITLE + 3 : 0)
                 + 2 + contentH + 2;
        }
        // Plain height is padding on both sides plus the rows; for example, padding 4 and 20 px of
        // rows gives 28.
        return cfg.padding * 2 + content;
    }

    /**
     * Renders one panel at the given position — delegates to fancy or plain style.
     * Set {@code registerClicks=false} in preview contexts to suppress
     * clickable-region registration.
     */
    public static void renderPanelAt(GuiGraphics g, Minecraft mc,
            HudConfig.PanelDef def, HudConfig.PanelConfig cfg,
            List<HudValuesPayload.RenderRow> rows,
            int panelX, int panelY, boolean registerClicks) {
        renderPanelAt(g, mc, def, cfg, rows, panelX, panelY, registerClicks, null);
    }

    /**
     * Full renderer with optional per-element overlay position override.
     *
     * @param overlayPos  If non-null, called for each overlay element to get its (relX, relY)
     *                    relative to the panel origin. Returns null to fall back to default resolution.
     */
    public static void renderPanelAt(GuiGraphics g, Minecraft mc,
            HudConfig.PanelDef def, HudConfig.PanelConfig cfg,
            List<HudValuesPayload.RenderRow> rows,
            int panelX, int panelY, boolean registerClicks,
            OverlayPositioner overlayPos) {
        // Any style other than "fancy", including null, renders as plain.
        if ("fancy".equals(cfg.style)) {
            renderFancyAt(g, mc, def, cfg, rows, panelX, panelY, registerClicks, overlayPos);
        } else {
            renderPlainAt(g, mc, def, cfg, rows, panelX, panelY, registerClicks, overlayPos);
        }
    }

    /** Functional interface for overriding overlay element position in previews. */
    @FunctionalInterface
    public interface OverlayPositioner {
        /** Returns {relX, relY} relative to panel top-left, or null for default. */
        int[] resolve(String panelId, HudConfig.ElementDef el);
    }

    // ── Fancy style ───────────────────────────────────────────────────────────

    private static void renderFancyAt(GuiGraphics g, Minecraft mc,
            HudConfig.PanelDef def, HudConfig.PanelConfig cfg,
            List<HudValuesPayload.RenderRow> rows,
            int panelX, int panelY, boolean registerClicks,
            OverlayPositioner overlayPos) {

        boolean hasTitle = def.title != null && !def.title.isEmpty();
        int panelW = cfg.width;
        int lim = Math.min(def.elements.size(), rows.size());
        int[] order = orderedElementIndices(def);
        // ── Inline column first (hidden elements already skipped) ──
        final int contentH = FP_INNER * 2 + visibleInlineContentHeight(def, cfg, rows);
        // Same formula as computePanelHeight; resolvePanelY anchored the panel using that value,
        // so both must change together.
        final int panelH   = FP_OUTER * 2
                + (hasTitle ? FP_TITLE + 3 : 0)
                + 2
                + contentH
                + 2;

        // Fancy frames use this fixed alpha; backgroundOpacity only affects the plain style.
        int alpha = 224;
        // ── Outer frame ──
        FancyRenderer.drawFrame(g, panelX, panelY, panelW, panelH, alpha);

        int curY = panelY + FP_OUTER;
        // ── Centered title + short rule ──
        if (hasTitle) {
            // textColor is never overridden personally, so def.config and cfg agree here.
            int titleColor = FancyRenderer.parseColor(def.config.textColor, FancyRenderer.PANEL_BASE_ALPHA);
            FancyRenderer.drawCenteredHeader(g, mc,
                def.title, panelX + FP_OUTER, curY,
                panelW - FP_OUTER * 2, titleColor, alpha);
            curY += FP_TITLE;
            // Accent rule under title
            g.fill(panelX + FP_OUTER, curY,
                    panelX + panelW - FP_OUTER, curY + 1,
                    FancyRenderer.col(FancyRenderer.COL_RULE, alpha));
            // The 12 px title plus these 3 px (which include the 1 px rule) are the FP_TITLE + 3
            // in the height formula.
            curY += 3;
        }

        // ── Inset content box ──
        int boxX = panelX + FP_OUTER;
        int boxW = panelW - FP_OUTER * 2;
        FancyRenderer.drawInnerBox(g, boxX, curY, boxW, contentH, alpha);

        // Text area inside inner box
        int textX = boxX + FP_INNER;
        int textY = curY + FP_INNER;
        int usableW = boxW - FP_INNER * 2;

        // Inline column (in order; hidden elements never advance textY).
        for (int idx : order) {
            // Saved order indices refer to elements; rows may be fewer, so unmatched elements are
            // skipped.
            if (idx >= lim) continue;
            HudConfig.ElementDef el = def.elements.get(idx);
            if (el.overlay) continue;
            if (PersonalHudConfig.isElementHidden(def.id, el)) continue;
            HudValuesPayload.RenderRow row = rows.get(idx);
            int rowH = rowHeight(row, cfg.lineSpacing);
            // Type 1 is an image row; every other type is drawn as text.
            if (row.type() == HudValuesPayload.RenderRow.IMAGE) {
                renderImageRow(g, row, textX, textY);
            } else {
                renderTextRow(g, mc, cfg, row.content(), textX, textY, usableW, resolveElementTextColor(cfg, el), el.maxTextScale, registerClicks);
            }
            // The click region covers the full usable width and the row's height, not just the
            // drawn text.
            if (registerClicks && !el.actions.isEmpty()) {
                registerClick(def.id, el.id, textX, textY, textX + usableW, textY + rowH,
                        buildTooltip(el));
            }
            textY += rowH;
        }

        // Overlay column (absolute positions, above content)
        for (int idx : order) {
            if (idx >= lim) continue;
            HudConfig.ElementDef el = def.elements.get(idx);
            if (!el.overlay) continue;
            if (PersonalHudConfig.isElementHidden(def.id, el)) continue;
            renderOverlayElement(g, mc, def, cfg, rows.get(idx), el, panelX, panelY, registerClicks, overlayPos);
        }
    }

    // ── Plain style ───────────────────────────────────────────────────────────

    private static void renderPlainAt(GuiGraphics g, Minecraft mc,
            HudConfig.PanelDef def, HudConfig.PanelConfig cfg,
            List<HudValuesPayload.RenderRow> rows,
            int panelX, int panelY, boolean registerClicks,
            OverlayPositioner overlayPos) {

        int padding    = cfg.padding;
        int panelWidth = cfg.width;
        int lim = Math.min(def.elements.size(), rows.size());
        int[] order = orderedElementIndices(def);

        // Inline column height (overlays do not affect this; hidden elements skip).
        int inlineH = visibleInlineContentHeight(def, cfg, rows);
        int panelHeight = padding * 2 + inlineH;

        // Background — skip when opacity is 0 so overlays float on transparent canvas
        if (cfg.backgroundOpacity > 0f) {
            g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                    FancyRenderer.parseColor(cfg.backgroundColor, cfg.backgroundOpacity));
        }

        // Inline column (in order; hidden elements never advance curY).
        int usableWidth = panelWidth - padding * 2;
        int curX = panelX + padding;
        int curY = panelY + padding;
        for (int idx : order) {
            if (idx >= lim) continue;
            HudConfig.ElementDef el = def.elements.get(idx);
            if (el.overlay) continue;
            if (PersonalHudConfig.isElementHidden(def.id, el)) continue;
            HudValuesPayload.RenderRow row = rows.get(idx);
            int rowH = rowHeight(row, cfg.lineSpacing);
            if (row.type() == HudValuesPayload.RenderRow.IMAGE) {
                renderImageRow(g, row, curX, curY);
            } else {
                renderTextRow(g, mc, cfg, row.content(), curX, curY, usableWidth, resolveElementTextColor(cfg, el), el.maxTextScale, registerClicks);
            }
            if (registerClicks && !el.actions.isEmpty()) {
                registerClick(def.id, el.id, curX, curY, curX + usableWidth, curY + rowH,
                        buildTooltip(el));
            }
            curY += rowH;
        }

        // Overlay column (absolute positions, on top of everything)
        for (int idx : order) {
            if (idx >= lim) continue;
            HudConfig.ElementDef el = def.elements.get(idx);
            if (!el.overlay) continue;
            if (PersonalHudConfig.isElementHidden(def.id, el)) continue;
            renderOverlayElement(g, mc, def, cfg, rows.get(idx), el, panelX, panelY, registerClicks, overlayPos);
        }
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    /**
     * Renders an overlay element (text or image) at its absolute position within the panel.
     * Overlay elements do not count toward panel height or push inline elements down.
     *
     * @param overlayPos optional per-element position override
     */
    private static void renderOverlayElement(GuiGraphics g, Minecraft mc,
            HudConfig.PanelDef def, HudConfig.PanelConfig cfg,
            HudValuesPayload.RenderRow row, HudConfig.ElementDef el,
            int panelX, int panelY, boolean registerClicks,
            OverlayPositioner overlayPos) {

        // Check the override first, then fall back to the personal/server position
        int[] opos = overlayPos != null ? overlayPos.resolve(def.id, el) : null;
        // resolveOverlayPos is expected to return a two-element {relX, relY} array.
        if (opos == null) opos = PersonalHudConfig.resolveOverlayPos(def.id, el);
        int ox = panelX + opos[0];
        int oy = panelY + opos[1];

        if (row.type() == HudValuesPayload.RenderRow.IMAGE) {
            renderImageRow(g, row, ox, oy);
            // Register overlay image as a clickable region
            if (registerClicks && !el.actions.isEmpty()) {
                registerClick(def.id, el.id, ox, oy,
                        ox + el.imageWidth, oy + el.imageHeight, buildTooltip(el));
            }
        } else {
            // Overlays get unlimited width, so long text is never scaled down.
            renderTextRow(g, mc, cfg, row.content(), ox, oy, Integer.MAX_VALUE, resolveElementTextColor(cfg, el), el.maxTextScale, registerClicks);
            // Register overlay text as clickable region (height = one line)
            if (registerClicks && !el.actions.isEmpty()) {
                registerClick(def.id, el.id, ox, oy,
                        ox + mc.font.width(translateColorCodes(row.content())), oy + mc.font.lineHeight,
                        buildTooltip(el));
            }
        }
    }

    private static void renderImageRow(GuiGraphics graphics,
            HudValuesPayload.RenderRow row, int x, int y) {
        String content = row.content();
        // An empty image row draws nothing but still occupies its rowHeight.
        if (content.isEmpty()) return;
        try {
            ResourceLocation rl;
            // http(s) content goes through the remote cache; anything else must parse as a
            // ResourceLocation.
            if (content.startsWith("https://") || content.startsWith("http://")) {
                // Remote image — serve from cache (null = first fetch pending, shown blank).
                rl = RemoteImageCache.getOrFetch(content);
                if (rl == null) return;
            } else {
                rl = ResourceLocation.parse(content);
            }
            // The whole texture is mapped onto a width × height area.
            graphics.blit(rl, x, y, 0.0f, 0.0f, row.width(), row.height(), row.width(), row.height());
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.warn("[{}] Bad image resource '{}': {}", "coloscoreboard", content, e.getMessage());
        }
    }

    private static void renderTextRow(GuiGraphics graphics, Minecraft mc,
            HudConfig.PanelConfig cfg, String text, int x, int y, int usableWidth, int textColor, float maxTextScale,
            boolean registerClicks) {
        // Fast-path: no links or inline tokens — single call.
        // Quick pre-check avoids running heavier regex on every text row.
        boolean hasLink   = text.contains("[") && text.contains("](");
        boolean hasImage  = text.contains(":") && text.contains("{");
        // Decides only whether translateColorCodes runs on each segment.
        boolean hasColor  = text.contains("&");
        if (!hasLink && !hasImage) {
            drawScaledText(graphics, mc, cfg, text, x, y, usableWidth, textColor, maxTextScale);
            return;
        }

        // Combined inline-image + hyperlink rendering.
        // parseCombinedSegments handles both inline image tokens and [label](url) links.
        List<Object> segments = parseCombinedSegments(text);

        int totalWidth = 0;
        for (Object seg : segments) {
            // Widths are measured on the translated text. Each image counts 9 px, its 8 px plus
            // the 1 px gap that curX advances below.
            if (seg instanceof String s) { totalWidth += mc.font.width(hasColor ? translateColorCodes(s) : s); }
            else if (seg instanceof ResourceLocation)           { totalWidth += 9; }
            else if (seg instanceof RemoteImageSegment)         { totalWidth += 9; }
            else if (seg instanceof HyperlinkRenderer.LinkSegment l) { totalWidth += mc.font.width(hasColor ? translateColorCodes(l.label()) : l.label()); }
        }

        float scale = 1.0f;
        // Example: total 200 px in 150 px usable gives 0.75, floored at minFontScale. maxTextScale
        // can only lower the result, since scale never exceeds 1 here.
        if (cfg.scaleLongLines && totalWidth > usableWidth) {
            scale = Math.max(cfg.minFontScale, (float) usableWidth / totalWidth);
        }
        scale = Math.min(scale, maxTextScale);

        int linkColor = FancyRenderer.parseColor(cfg.linkColor, 1.0f);
        int fontH = mc.font.lineHeight;

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        if (scale != 1.0f) graphics.pose().scale(scale, scale, 1f);

        int curX = 0;
        for (Object seg : segments) {
            if (seg instanceof String s) {
                String drawn = hasColor ? translateColorCodes(s) : s;
                graphics.drawString(mc.font, drawn, curX, 0, textColor, true);
                curX += mc.font.width(drawn);
            } else if (seg instanceof ResourceLocation rl) {
                int imgSize = 8;
                // Vertically centres the 8 px icon in the line; with a 9 px font this is (9 - 8) /
                // 2 = 0.
                int imgY = (fontH - imgSize) / 2;
                try {
                    graphics.blit(rl, curX, imgY, 0.0f, 0.0f, imgSize, imgSize, imgSize, imgSize);
                } catch (Exception e) {
                    ColoScoreboardMod.LOGGER.warn("[{}] Bad inline RL '{}': {}", "coloscoreboard", rl, e.getMessage());
                }
                curX += imgSize + 1;
            } else if (seg instanceof RemoteImageSegment remote) {
                int imgSize = 8;
                int imgY = (fontH - imgSize) / 2;
                // Null means the fetch is still pending. The space is reserved anyway, so the text
                // does not shift when the image arrives.
                ResourceLocation rl = RemoteImageCache.getOrFetch(remote.url());
                if (rl != null) {
                    try {
                        graphics.blit(rl, curX, imgY, 0.0f, 0.0f, imgSize, imgSize, imgSize, imgSize);
                    } catch (Exception e) {
                        ColoScoreboardMod.LOGGER.warn("[{}] Bad remote image '{}': {}", "coloscoreboard", remote.url(), e.getMessage());
                    }
                }
                curX += imgSize + 1;
            } else if (seg instanceof HyperlinkRenderer.LinkSegment link) {
                String label = hasColor ? translateColorCodes(link.label()) : link.label();
                int lw = mc.font.width(label);
                graphics.drawString(mc.font, label, curX, 0, linkColor, true);
                // A 1 px underline drawn just below the glyphs, in the link colour.
                graphics.fill(curX, fontH, curX + lw, fontH + 1, linkColor);
                // Link regions are registered only when the caller passed registerClicks=true.
                // Local curX is scaled by the text scale first, then by the global scale. Example:
                // x 10, curX 40, scale 0.5 gives 30, and with a global scale of 1.5 that gives 45.
                if (registerClicks) HyperlinkRenderer.registerClickRegion(
                    toScreen(x + (int)(curX * scale)),
                    toScreen(y),
                    toScreen(x + (int)((curX + lw) * scale)),
                    toScreen(y + (int)(fontH * scale)) + 1,
                    link.url());
                curX += lw;
            }
        }

        graphics.pose().popPose();
    }

    /** Parses text containing both inline image tokens and [label](url) hyperlinks. */
    private static List<Object> parseCombinedSegments(String text) {
        // Links are split out first, so image tokens are only searched for in plain text between
        // links, never inside a label or URL.
        List<Object> hyperSegs = HyperlinkRenderer.parseSegments(text);
        List<Object> result = new ArrayList<>(hyperSegs.size());
        for (Object seg : hyperSegs) {
            if (seg instanceof String s) {
                // Only call parseInlineSegments when the token character is present.
                if (s.contains(":") && s.contains("{")) {
                    result.addAll(parseInlineSegments(s));
                } else {
                    result.add(s);
                }
            } else {
                result.add(seg);
            }
        }
        return result;
    }

    private static void drawScaledText(GuiGraphics graphics, Minecraft mc,
            HudConfig.PanelConfig cfg, String text, int x, int y, int usableWidth, int textColor,
            float maxTextScale) {
        // Always translated; translateColorCodes returns the input unchanged when there is no '&'.
        String drawn = translateColorCodes(text);
        int lineWidth = mc.font.width(drawn);
        float scale = 1.0f;
        if (cfg.scaleLongLines && lineWidth > usableWidth) {
            scale = Math.max(cfg.minFontScale, (float) usableWidth / lineWidth);
        }
        // Cap at the element's maximum text scale.
        scale = Math.min(scale, maxTextScale);
        // A scale of 1 or more draws unscaled, so a maxTextScale above 1 never enlarges text.
        if (scale < 1.0f) {
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            graphics.pose().scale(scale, scale, 1f);
            graphics.drawString(mc.font, drawn, 0, 0, textColor, true);
            graphics.pose().popPose();
        } else {
            graphics.drawString(mc.font, drawn, x, y, textColor, true);
        }
    }

    /**
     * Converts {@code &X} colour codes to {@code §X} Minecraft formatting codes.
     *
     * <p><b>Escape:</b> {@code &&} is rendered as a single literal {@code &} without
     * applying any formatting.
     *
     * <p><b>Valid codes:</b> {@code &0}–{@code &9}, {@code &a}–{@code &f} (and upper-case
     * equivalents), plus formatting codes {@code &k} (obfuscated), {@code &l} (bold),
     * {@code &m} (strikethrough), {@code &n} (underline), {@code &o} (italic),
     * {@code &r} (reset).
     *
     * <p><b>Invalid codes:</b> left intact as a literal {@code &X} in the output.
     *
     * <p>If the text is null or contains no {@code &} characters the original string
     * is returned unchanged.
     */
    static String translateColorCodes(String text) {
        // Null returns null. Examples: "&&a" gives a literal "&a", and "&aHi&z" gives "§aHi&z".
        if (text == null || !text.contains("&")) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing '&' has no next character and is emitted as is.
            if (c == '&' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '&') {
                    // Escaped ampersand - emit a single literal '&'.
                    sb.append('&');
                    i++; // consume the second '&'
                } else if (isColorCodeChar(next)) {
                    // Valid colour/format code - convert to §.
                    sb.append('§').append(next);
                    i++; // consume the code char
                } else {
                    // Invalid code - leave '&' in the output as-is.
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns true if {@code c} is a recognised Minecraft colour or formatting code. */
    private static boolean isColorCodeChar(char c) {
        // Accepts 0–9, a–f, k–o and r in either case; every other letter is left as a literal.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')
            || (c >= 'k' && c <= 'o') || (c >= 'K' && c <= 'O')
            || c == 'r' || c == 'R';
    }

    /**
     * Returns the effective ARGB text colour for {@code el}: per-element {@code textColor}
     * if non-empty, otherwise the panel default.
     */
    private static int resolveElementTextColor(HudConfig.PanelConfig cfg, HudConfig.ElementDef el) {
        if (el.textColor != null && !el.textColor.isEmpty()) {
            return FancyRenderer.parseColor(el.textColor, 1f);
        }
        return FancyRenderer.parseColor(cfg.textColor, 1f);
    }

    /**
     * Marker record for a remote image URL segment within a text row.
     * Placed in the segments list between String tokens.
     */
    record RemoteImageSegment(String url) {}

    /**
     * Single combined regex that matches both remote image tokens ({@code {image:url}})
     * and resource-location tokens ({@code {ns:path}}) in one pass.
     * Group 1 = remote URL (non-null → remote), Group 2 = resource location (non-null → RL).
     */
    private static final Pattern INLINE_SEGMENT_PATTERN = Pattern.compile(
        "\\{image:(https?://[^}]+)\\}"               // group 1: remote image URL
        + "|"
        + "\\{([a-z][a-z0-9_.-]*:[a-z0-9_./-]+)\\}"  // group 2: resource location
    );

    /**
     * Splits text into a mixed list of Strings and ResourceLocations / RemoteImageSegments,
     * replacing {@code {namespace:path}} and {@code {image:https://...}} tokens with their
     * resolved values and leaving plain text segments as Strings.
     */
    private static List<Object> parseInlineSegments(String text) {
        List<Object> segments = new ArrayList<>();
        Matcher m = INLINE_SEGMENT_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            // Text between tokens is kept as plain strings; adjacent tokens add no empty strings.
            if (m.start() > last) {
                segments.add(text.substring(last, m.start()));
            }
            String remoteUrl = m.group(1);
            if (remoteUrl != null) {
                segments.add(new RemoteImageSegment(remoteUrl));
            } else {
                try {
                    segments.add(ResourceLocation.parse(m.group(2)));
                } catch (Exception e) {
                    // A token matched by the pattern but rejected by ResourceLocation.parse stays
                    // visible as literal text.
                    segments.add(m.group(0)); // bad RL — render token as literal text
                }
            }
            last = m.end();
        }
        if (last < text.length()) {
            segments.add(text.substring(last));
        }
        return segments;
    }

    private static int rowHeight(HudValuesPayload.RenderRow row, int lineSpacing) {
        // Image rows are at least lineSpacing tall. Example with lineSpacing 10: a 16 px image
        // gives 16, and a 4 px image gives 10.
        return (row.type() == HudValuesPayload.RenderRow.IMAGE)
            ? Math.max(lineSpacing, row.height())
            : lineSpacing;
    }

    /** Builds the tooltip text for a clickable element (joins all action labels). */
    private static String buildTooltip(HudConfig.ElementDef el) {
        // Labels are joined with " · "; unlabeled actions contribute nothing, so the result may be
        // empty.
        if (el.actions.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (HudConfig.ClickAction action : el.actions) {
            if (action.label == null || action.label.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(action.label);
        }
        return sb.toString();
    }

    // ── Anchor resolution ─────────────────────────────────────────────────────

    /**
     * Resolves the absolute X pixel of a panel's top-left corner.
     */
    public static int resolvePanelX(HudConfig.PanelConfig cfg, int screenW, int panelW) {
        String anchor = cfg.anchor != null ? cfg.anchor : DEFAULT_ANCHOR;
        // offsetX is a fraction of the screen width; for example, 0.05 on a 320-wide screen gives
        // 16 px.
        int off = Math.round(cfg.offsetX * screenW);
        int x;
        // The HOTBAR_ checks must come before the contains("RIGHT") test, because "HOTBAR_RIGHT"
        // also contains RIGHT. Any anchor without RIGHT or CENTER, including unknown strings, is
        // placed as LEFT.
        if (anchor.startsWith("HOTBAR_LEFT")) {
            // Always just left of the hotbar; offsetX shifts further left (positive = wider gap)
            x = screenW / 2 - HOTBAR_HALF_W - panelW - off;
        } else if (anchor.startsWith("HOTBAR_RIGHT")) {
            // Always just right of the hotbar; offsetX shifts further right (positive = wider gap)
            x = screenW / 2 + HOTBAR_HALF_W + off;
        } else if (anchor.contains("RIGHT")) {
            x = screenW - panelW - off;
        } else if (anchor.contains("CENTER")) {
            x = (screenW - panelW) / 2 + off;
        } else {
            // LEFT
            x = off;
        }
        // Clamps to [0, screenW - panelW]. Example: with screenW 320 and panelW 100, x stays
        // within 0..220. A panel wider than the screen is pinned at 0.
        return Math.max(0, Math.min(Math.max(0, screenW - panelW), x));
    }

    /**
     * Resolves the absolute Y pixel of a panel's top-left corner.
     */
    public static int resolvePanelY(HudConfig.PanelConfig cfg, int screenH, int panelH) {
        String anchor = cfg.anchor != null ? cfg.anchor : DEFAULT_ANCHOR;
        int off = Math.round(cfg.offsetY * screenH);
        int y;
        // Any HOTBAR_ anchor sits above the hotbar, and anything without BOTTOM is top-aligned.
        // CENTER anchors are therefore centred only horizontally. Example for BOTTOM: screenH 240,
        // panelH 55, offsetY 0.02 gives off 5 and y = 180.
        if (anchor.startsWith("HOTBAR_")) {
            // Always just above the hotbar; offsetY shifts further up (positive = higher up)
            y = screenH - HOTBAR_HEIGHT - panelH - off;
        } else if (anchor.contains("BOTTOM")) {
            y = screenH - panelH - off;
        } else {
            y = off;
        }
        // Same clamp as X; a panel taller than the screen is pinned to the top.
        return Math.max(0, Math.min(Math.max(0, screenH - panelH), y));
    }
}
