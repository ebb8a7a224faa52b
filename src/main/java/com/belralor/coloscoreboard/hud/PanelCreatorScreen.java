package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.JsonConfig;
import com.belralor.coloscoreboard.network.SavePanelPayload;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * In-game panel creator. A sidebar lists the panels, a tab bar selects the editor
 * section (Info / Layout / Style / Elements), and the editor pane scrolls as one unit.
 *
 * Edits accumulate in a local working copy; operators push it to the server via
 * {@link SavePanelPayload}. Closing with unsaved changes asks for a second confirmation.
 */
public class PanelCreatorScreen extends Screen {

    // ── Layout ───────────────────────────────────────────────────────────────
    private static final int LIST_W   = 150;
    private static final int FOOTER_H = 22;  // footer height
    private static final int TAB_H    = 14;  // inner tab bar height
    private static final int ROW_H    = 14;  // each item row in panel/element list
    private static final int FIELD_H  = 12;
    private static final int LABEL_W  = 80;  // fixed width for label text
    private static final int FIELD_W  = 110; // fixed width for edit box
    private static final int BTN_SM   = 28;  // small arrow button width
    private static final int MARGIN   = 4;

    // ── Tabs ─────────────────────────────────────────────────────────────────
    private static final int TAB_INFO      = 0;
    private static final int TAB_LAYOUT    = 1;
    private static final int TAB_STYLE     = 2;
    private static final int TAB_ELEMENTS  = 3;
    private static final String[] TAB_LABELS = { "Info", "Layout", "Style", "Elements" };

    // HUD anchor values available as display list
    private static final String[] ANCHORS = {
        "TOP_LEFT", "TOP_CENTER", "TOP_RIGHT",
        "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT",
        "HOTBAR_LEFT", "HOTBAR_RIGHT"
    };

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int COL_BG          = 0xFF101820;
    private static final int COL_SIDEBAR_BG  = 0xFF080E14;
    private static final int COL_BORDER      = 0xFF55D8FB;
    private static final int COL_SEP         = 0x66AAAAAA;
    private static final int COL_SEL_PANEL   = 0x8855D8FB;
    private static final int COL_SEL_EL      = 0x88FFAA00;
    private static final int COL_TAB_ON      = 0xCC335577;
    private static final int COL_TAB_OFF     = 0xCC1A2A35;
    private static final int COL_BTN         = 0xCC223344;
    private static final int COL_BTN_RED     = 0xCC553322;
    private static final int COL_BTN_GREEN   = 0xCC225533;
    private static final int COL_BTN_HOVER   = 0x22FFFFFF;

    // ── Working state ─────────────────────────────────────────────────────────
    /** Local working copy of the panel definitions; pushed to the server on demand. Not shared with HudClientHandler. */
    private List<HudConfig.PanelDef> working;

    private int selPanel   = 0;
    private int selTab     = TAB_INFO;
    private int selElement = -1;   // -1 = none element context
    /** Selected click-action index while editing an element; -1 = none. */
    private int selAction = -1;

    // ── Scroll state ──────────────────────────────────────────────────────────
    private int panelListMaxScroll   = 0;
    private int elementListMaxScroll = 0;
    /** Sidebar panel-list scroll offset in pixels. */
    private int panelScroll   = 0;
    /** Element-list scroll offset in pixels (element list view only). */
    private int listScroll    = 0;
    /** Editor scroll offset in pixels — pans every widget + overlay drawn inside. */
    private int editorScroll  = 0;
    /** Scrollable extent of the editor area, in pixels. Recomputed each frame. */
    private int editorMaxScroll = 0;
    /** Lowest content y seen during the most recent render, in pre-scroll coords. */
    private int editorContentBottom = 0;
    /** True while {@link #renderEditorContent} runs inside the editor scissor. */
    private boolean editorClip = false;

    /** Top/bottom screen-y limits (clip viewport). */
    private int paneTop = 0;
    private int paneBot = 0;

    /** All widgets, kept so their y can be re-balanced as you scroll. */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /** Each field's natural y (pre-scroll); set at rebuild, shifted live in render. */
    private final Map<String, Integer> fieldBaseY = new LinkedHashMap<>();

    private final List<ClickZone> zones = new ArrayList<>();
    private record ClickZone(int x1, int y1, int x2, int y2, Runnable action) {}

    /** Snapshot of the working copy as of the last successful push or open. */
    private String cleanJson;

    /** Fields whose value is currently invalid — outlined in red at render time. */
    private final Set<String> invalidFields = new HashSet<>();

    /** Two-click confirm-to-delete window; 0 = disarmed. */
    private long deleteArmedUntil = 0;

    /** Two-click discard-to-close window; 0 = disarmed. Armed when Close/Esc is pressed with a dirty working copy. */
    private long escArmedUntil = 0;

    /** Transient feedback line shown above the footer; null when nothing to show. */
    private String flashMessage = null;
    private long flashExpiry = 0;

    /** Panel IDs the server knew about when the working copy was loaded. Any of these missing from {@link #working} at push time are sent as removed. */
    private Set<String> serverKnownIds;

    public PanelCreatorScreen() {
        super(Component.literal("Panel Creator"));
        working = deepCopyPanels(HudClientHandler.getPanelDefs());
        // Known IDs are captured before a default panel may be added. An auto-created panel is
        // therefore treated as new, not as something to remove.
        serverKnownIds = currentIds();
        if (working.isEmpty()) addNewPanel();
        // The snapshot is taken after the possible default panel, so opening on an empty set does
        // not start out dirty.
        cleanJson = JsonConfig.GSON.toJson(working);
    }

    /** IDs of the working copy's panels — the snapshot used for push-time diffing against {@link #serverKnownIds}. */
    private Set<String> currentIds() {
        Set<String> ids = new HashSet<>();
        for (HudConfig.PanelDef p : working) ids.add(p.id);
        return ids;
    }

    /**
     * Memoized dirty flag. Serializing the whole working copy on every frame is avoided by
     * recomputing at most once every 250 ms. A change can therefore show up as clean for up to a
     * quarter second unless dirtyCheckedAt is reset first.
     */
    private boolean dirtyCache = false;
    private long dirtyCheckedAt = 0L;
    private boolean isDirty() {
        long now = System.currentTimeMillis();
        if (now - dirtyCheckedAt >= 250L) {
            // Dirty means the current JSON differs from the snapshot. Editing a value and then
            // typing the old value back counts as clean again.
            dirtyCache = !JsonConfig.GSON.toJson(working).equals(cleanJson);
            dirtyCheckedAt = now;
        }
        return dirtyCache;
    }

    private void showFlash(String message) {
        this.flashMessage = message;
        this.flashExpiry = System.currentTimeMillis() + 4000;
    }

    /** True when the local player has op (level 2) — gates click-action and server-push. */
    private static boolean isOperator() {
        return Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.hasPermissions(2);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // no-op: we draw our own bg in render() for full control
    }

    // ── Top of the editor content area (below the inner tab bar) ──────────────
    private int editorTop() { return TAB_H + 8; }

    /**
     * Scroll offset applied to the current editor view. The element list scrolls
     * through {@link #listScroll} instead, so it gets no editor scroll here.
     */
    private int editorScrollForCurrentView() {
        // The element list scrolls only through listScroll. Applying editorScroll there too would
        // move the rows twice.
        boolean elementList = (selTab == TAB_ELEMENTS && selElement < 0);
        return elementList ? 0 : editorScroll;
    }

    /**
     * Register a click zone. While drawing the editor content, every zone feeds
     * {@link #editorContentBottom} so the total scrollable height is known, and a zone
     * that leaves the visible editor pane is dropped (it can't be hit off-screen).
     */
    private void addZone(int x1, int y1, int x2, int y2, Runnable action) {
        if (editorClip) {
            int s = editorScrollForCurrentView();
            // Content height is tracked in pre-scroll coordinates by adding the scroll back on.
            // With scroll 40 and a zone ending at y2 = 180 on screen, the content bottom becomes
            // at least 220.
            editorContentBottom = Math.max(editorContentBottom, y2 + s);
            // The zone still counts toward content height, but it is not registered unless it lies
            // wholly inside paneTop..paneBot. Hidden rows therefore cannot be clicked through the
            // footer or tab bar.
            if (y1 < paneTop || y2 > paneBot) return;
        }
        zones.add(new ClickZone(x1, y1, x2, y2, action));
    }

    // ── init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        fields.clear();
        invalidFields.clear();
        fieldBaseY.clear();
        clearWidgets();

        // Deleting panels can leave selPanel past the end, so it is clamped to the last index, or
        // 0 when the list is empty.
        if (selPanel >= working.size()) selPanel = Math.max(0, working.size() - 1);
        if (working.isEmpty()) return;

        HudConfig.PanelDef def = working.get(selPanel);
        HudConfig.PanelConfig cfg = def.config;

        int ex = LIST_W + MARGIN + 4;   // editor x start
        int ey = editorTop();
        int ew = width - ex - MARGIN;
        int contentBot = height - FOOTER_H - MARGIN;

        switch (selTab) {
            case TAB_INFO -> {
                addField("id",    "Panel ID",      ex, ey,      def.id);
                addField("title", "Title",         ex, ey + 18, def.title);
                // defaultEnabled is a toggle, rendered in renderEditorContent() — no widget needed.
            }
            case TAB_LAYOUT -> {
                // Anchor cycle buttons are rendered in renderEditorContent(); no widget needed here
                addField("offsetX", "Offset X (0-1)", ex, ey + 18,  fmt(cfg.offsetX));
                addField("offsetY", "Offset Y (0-1)", ex, ey + 36,  fmt(cfg.offsetY));
                addField("width",   "Width (px)",     ex, ey + 54,  String.valueOf(cfg.width));
            }
            case TAB_STYLE -> {
                // Color swatches and boolean toggles are rendered in renderEditorContent()
                addField("bgColor",     "BG Color",      ex, ey + 18,  cfg.backgroundColor);
                addField("bgOpacity",   "BG Opacity",    ex, ey + 36,  fmt(cfg.backgroundOpacity));
                addField("textColor",   "Text Color",    ex, ey + 54,  cfg.textColor);
                addField("linkColor",   "Link Color",    ex, ey + 72,  cfg.linkColor);
                addField("lineSpace",   "Line Spacing",  ex, ey + 90,  String.valueOf(cfg.lineSpacing));
                addField("padding",     "Padding",       ex, ey + 108, String.valueOf(cfg.padding));
                addField("minScale",    "Min Scale",     ex, ey + 126, fmt(cfg.minFontScale));
            }
            case TAB_ELEMENTS -> {
                if (selElement >= 0 && selElement < def.elements.size()) {
                    HudConfig.ElementDef el = def.elements.get(selElement);
                    addField("elId",       "Element ID",   ex, ey,      el.id);
                    addField("elLabel",    "Label",        ex, ey + 18, el.label != null ? el.label : "");
                    addField("elType",     "Type",         ex, ey + 36, el.type);
                    addField("elTpl",      "Template",     ex, ey + 54, el.template);
                    addField("elRes",      "Resource",     ex, ey + 72, el.resource);
                    addField("elColor",    "Text Color",   ex, ey + 90, el.textColor);
                    addField("elScale",    "Max Scale",    ex, ey + 108, fmt(el.maxTextScale));
                    addField("elImgW",     "Image W",      ex, ey + 126, String.valueOf(el.imageWidth));
                    addField("elImgH",     "Image H",      ex, ey + 144, String.valueOf(el.imageHeight));
                    addField("elOvX",      "Overlay X",    ex, ey + 162, String.valueOf(el.overlayX));
                    addField("elOvY",      "Overlay Y",    ex, ey + 180, String.valueOf(el.overlayY));
                    // boolean toggles (hidden by default, overlay) + Actions section (ey+198 onwards)
                }
            }
        }
    }

    private void addField(String key, String label, int ex, int y, String value) {
        int fx = ex + LABEL_W;
        EditBox box = new EditBox(font, fx, y, FIELD_W, FIELD_H, Component.literal(label));
        box.setMaxLength(256);
        // The value is set before the responder is attached, so filling the box at init does not
        // commit or revalidate it.
        box.setValue(value);
        // Every keystroke commits straight into the working copy. No separate apply step exists.
        box.setResponder(v -> commitField(key, v));
        addRenderableWidget(box);
        fields.put(key, box);
        fieldBaseY.put(key, y);
        // Only the first field added in this rebuild gets keyboard focus.
        if (fields.size() == 1) {
            setFocused(box);
            box.setFocused(true);
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        zones.clear();

        // Full-screen background
        g.fill(0, 0, width, height, COL_BG);

        // ── Sidebar background ────────────────────────────────────────────────
        g.fill(0, 0, LIST_W, height - FOOTER_H, COL_SIDEBAR_BG);
        g.fill(LIST_W, 0, LIST_W + 1, height - FOOTER_H, COL_SEP);

        // ── Sidebar header ────────────────────────────────────────────────────
        g.drawCenteredString(font, "§bPanels", LIST_W / 2, MARGIN, 0xFFFFFFFF);

        // Panel list (scrollable)
        int listY  = MARGIN + font.lineHeight + MARGIN;
        // The list window stops above the "+ New Panel" button at the bottom of the sidebar.
        int listBot = height - FOOTER_H - ROW_H - 4;
        int ry = listY - panelScroll;
        for (int i = 0; i < working.size(); i++) {
            HudConfig.PanelDef p = working.get(i);
            // Rows outside the list window are skipped for drawing and hit zones, but ry still
            // advances so later rows keep their place.
            if (ry + ROW_H <= listY || ry >= listBot) { ry += ROW_H; continue; }   // off-window: skip draw + hit registration
            boolean sel = (i == selPanel);
            if (sel) g.fill(1, ry, LIST_W - 1, ry + ROW_H, COL_SEL_PANEL);

            String label = (p.title != null && !p.title.isEmpty())
                ? "§7" + p.id + " §8\"" + p.title + "\""
                : "§f" + p.id;
            g.drawString(font, (sel ? "§a● " : "§7○ ") + label, MARGIN, ry + 3, 0xFFFFFFFF, false);

            final int idx = i;
            zones.add(new ClickZone(1, ry, LIST_W - 1, ry + ROW_H, () -> {
                // An armed Delete belongs to the panel it was armed for.
                if (selPanel != idx) deleteArmedUntil = 0;
                selPanel = idx;
                selElement = -1;
                selAction = -1;
                selTab = TAB_INFO;
                listScroll = 0;
                editorScroll = 0;
                rebuildWidgets();
            }));
            ry += ROW_H;
        }
        // Clamp panel-list scroll to content height.
        panelListMaxScroll = Math.max(0, working.size() * ROW_H - (listBot - listY));
        // Only the upper bound is enforced here. mouseScrolled keeps the value at or above 0.
        panelScroll = Math.min(panelScroll, panelListMaxScroll);

        // "+ New Panel" button at bottom of sidebar
        int newBtnY = height - FOOTER_H - ROW_H - 1;
        renderBtn(g, mx, my, 2, newBtnY, LIST_W - 4, ROW_H - 2, "§a+ New Panel", COL_BTN_GREEN, () -> {
            addNewPanel();
            deleteArmedUntil = 0;
            selPanel = working.size() - 1;
            selElement = -1;
            selTab = TAB_INFO;
            editorScroll = 0;
            rebuildWidgets();
        });

        // ── Tab bar (above the scroll pane) ────────────────────────────────────
        int tabX = LIST_W + 4;
        // Integer division can leave a few pixels unused at the right edge of the tab bar.
        int tabW = (width - tabX - MARGIN) / TAB_LABELS.length;
        for (int t = 0; t < TAB_LABELS.length; t++) {
            int tx = tabX + t * tabW;
            boolean active = (t == selTab);
            int bg = active ? COL_TAB_ON : COL_TAB_OFF;
            g.fill(tx, 0, tx + tabW - 1, TAB_H, bg);
            g.drawCenteredString(font, (active ? "§b" : "§7") + TAB_LABELS[t], tx + tabW / 2, (TAB_H - font.lineHeight) / 2, 0xFFFFFFFF);
            final int ti = t;
            zones.add(new ClickZone(tx, 0, tx + tabW - 1, TAB_H, () -> {
                selTab = ti;
                selElement = -1;
                selAction = -1;
                editorScroll = 0;
                rebuildWidgets();
            }));
        }

        // Separator below tab bar
        g.fill(LIST_W + 4, TAB_H, width - MARGIN, TAB_H + 1, COL_SEP);

        // ── Editor area (single scroll pane) ──────────────────────────────────
        paneTop = TAB_H + 1;
        paneBot = height - FOOTER_H;
        editorContentBottom = 0;

        // Clamp scroll against the last frame's content height.
        editorScroll = Math.max(0, Math.min(editorScroll, editorMaxScroll));

        if (!working.isEmpty()) {
            // Shift every widget by the scroll offset. Widgets not fully inside the
            // clip are hidden + deactivated so no input lands on stale positions.
            int scroll = editorScrollForCurrentView();
            for (Map.Entry<String, EditBox> e : fields.entrySet()) {
                EditBox box = e.getValue();
                // Widgets are moved from their natural y each frame, never from their current y.
                // Offsets therefore do not accumulate across frames.
                int base = fieldBaseY.getOrDefault(e.getKey(), box.getY());
                int sy   = base - scroll;
                box.setY(sy);
                // A field shows only when its whole height fits inside the pane. A half-visible
                // box is hidden and made inactive so it cannot take clicks or keys.
                boolean vis = sy >= paneTop && sy + FIELD_H <= paneBot;
                box.visible = vis;
                box.active  = vis;
                // The content bottom uses the unscrolled base y, so it matches the pre-scroll
                // coordinates used by addZone and drawLabel.
                editorContentBottom = Math.max(editorContentBottom, base + FIELD_H);
            }

            // Clip everything editor-related to the visible editor pane — keeps
            // scrolled content from leaking into the footer / sidebar / tab bar.
            editorClip = true;
            g.enableScissor(LIST_W + 1, paneTop, width, paneBot);
            renderEditorContent(g, mx, my);
            g.disableScissor();
            editorClip = false;
        }

        // Final clamp with the freshly measured content height.
        editorMaxScroll = Math.max(0, editorContentBottom - paneBot + MARGIN / 2);
        // The second clamp applies the freshly measured extent. Content that shrank, for example
        // after removing actions, pulls the offset back in the same frame.
        editorScroll = Math.max(0, Math.min(editorScroll, editorMaxScroll));

        // Scroll indicator on the right edge of the editor
        if (editorMaxScroll > 0) {
            int trackH = paneBot - paneTop;
            // Thumb length is the visible share of the track, never below 12 px. With trackH 203
            // and max scroll 84: 203 / 287 × 203 ≈ 143 px.
            int thumbH = Math.max(12, (int)((float) trackH / (trackH + editorMaxScroll) * trackH));
            // At scroll 0 the thumb sits at paneTop. At max scroll it sits at paneBot − thumbH.
            int thumbY = paneTop + (int)((float) editorScroll / editorMaxScroll * (trackH - thumbH));
            g.fill(width - 3, thumbY, width - 1, thumbY + thumbH, 0x88AADDFF);
        }

        // ── Footer bar ────────────────────────────────────────────────────────
        int fy = height - FOOTER_H + 2;
        g.fill(0, height - FOOTER_H, width, height - FOOTER_H + 1, COL_SEP);

        // Delete Panel (left side) — first click arms the button for ~3s and
        // requires a second click within that window to actually delete.
        boolean deleteArmed = System.currentTimeMillis() < deleteArmedUntil;
        renderBtn(g, mx, my, MARGIN, fy, 70, 18,
            deleteArmed ? "§cConfirm?" : "§cDelete Panel", COL_BTN_RED, this::deleteSelectedPanel);

        // Push to Server (center) — OP-only; flashes the not-allowed reason otherwise.
        boolean dirty = isDirty();   // memoized; the cleanJson snapshot updates on a successful push
        if (isOperator()) {
            renderBtn(g, mx, my, width / 2 - 50, fy, 100, 18,
                dirty ? "§aPush to Server §e●" : "§aPush to Server", COL_BTN_GREEN, this::pushToServer);
        } else {
            renderBtn(g, mx, my, width / 2 - 50, fy, 100, 18,
                "§8Push (OP only)", COL_BTN, () -> showFlash("§cOnly operators can push panel definitions to the server."));
        }

        // Close (right side) — pressing again while dirty discards the working copy and closes.
        renderBtn(g, mx, my, width - 50 - MARGIN, fy, 50, 18, "§7Close", COL_BTN, this::requestClose);

        // ── Transient flash message (above the footer) ────────────────────────
        if (flashMessage != null && System.currentTimeMillis() < flashExpiry) {
            int tw = font.width(flashMessage);
            // The flash is centred over the editor area, right of the sidebar.
            int fx = LIST_W + (width - LIST_W - tw) / 2;
            int fmy = height - FOOTER_H - ROW_H;
            g.fill(fx - 3, fmy - 2, fx + tw + 3, fmy + font.lineHeight + 2, 0xE0000000);
            g.drawString(font, flashMessage, fx, fmy, 0xFFFFFFFF, false);
        } else {
            // Expired messages are cleared so the flash does not return if the expiry changes.
            flashMessage = null;
        }

        // Super render (draws the editor's EditBox widgets)
        g.enableScissor(LIST_W + 1, paneTop, width, paneBot);
        super.render(g, mx, my, pt);
        g.disableScissor();

        // Outline fields with invalid values
        for (Map.Entry<String, EditBox> e : fields.entrySet()) {
            if (!invalidFields.contains(e.getKey())) continue;
            EditBox box = e.getValue();
            // Hidden fields keep their shifted y. Outlining them would draw outside the clipped
            // pane.
            if (!box.visible) continue;   // skip out-of-clip fields — would draw over the footer
            int bx1 = box.getX() - 1, by1 = box.getY() - 1;
            int bx2 = box.getX() + box.getWidth() + 1, by2 = box.getY() + box.getHeight() + 1;
            g.fill(bx1, by1, bx2, by1 + 1, 0xFFFF4444);
            g.fill(bx1, by2 - 1, bx2, by2, 0xFFFF4444);
            g.fill(bx1, by1, bx1 + 1, by2, 0xFFFF4444);
            g.fill(bx2 - 1, by1, bx2, by2, 0xFFFF4444);
        }
    }

    /** Esc / Close handler: first press with unsaved changes arms a confirm; second discards and closes. */
    private void requestClose() {
        // The cached flag can be up to 250 ms old. Resetting the timestamp makes the close
        // decision use a freshly computed answer.
        dirtyCheckedAt = 0L;   // force a fresh dirty re-check on close — no stale cached answer
        // The prompt is shown only while dirty and not already armed. A second press inside the 4
        // s window falls through and closes without saving.
        if (isDirty() && System.currentTimeMillis() >= escArmedUntil) {
            escArmedUntil = System.currentTimeMillis() + 4000;
            showFlash("§eUnsaved changes! §7Esc / Close again to discard, or §aPush to Server§7.");
            return;
        }
        // Closing the screen discards the working copy.
        Minecraft.getInstance().setScreen(null);
    }

    // ── Editor content render (inside scroll region) ──────────────────────────

    private void renderEditorContent(GuiGraphics g, int mx, int my) {
        if (working.isEmpty()) return;
        HudConfig.PanelDef def = working.get(selPanel);
        HudConfig.PanelConfig cfg = def.config;

        int ex  = LIST_W + MARGIN + 4;
        // The whole pane pans together, so labels shift by the current scroll offset.
        int ey  = editorTop() - editorScrollForCurrentView();

        switch (selTab) {
            case TAB_INFO -> {
                drawLabel(g, "Panel ID", ex, ey);
                drawLabel(g, "Title",    ex, ey + 18);
                drawLabel(g, "Default On", ex, ey + 36);
                renderToggle(g, mx, my, ex + LABEL_W, ey + 36,
                    def.defaultEnabled, v -> def.defaultEnabled = v);
                g.drawString(font, "§8(shown for new players by default)",
                    ex + LABEL_W + 30 + 10, ey + 37, 0xFF666666, false);
            }
            case TAB_LAYOUT -> {
                drawLabel(g, "Anchor", ex, ey);
                renderAnchorCycle(g, mx, my, ex + LABEL_W, ey, cfg);
                drawLabel(g, "Offset X (0-1)", ex, ey + 18);
                drawLabel(g, "Offset Y (0-1)", ex, ey + 36);
                drawLabel(g, "Width (px)",     ex, ey + 54);
            }
            case TAB_STYLE -> {
                drawLabel(g, "Style", ex, ey);
                renderBtn(g, mx, my, ex + LABEL_W, ey, 44, FIELD_H,
                    "plain".equals(cfg.style) ? "§aplain" : "§8plain",
                    "plain".equals(cfg.style) ? COL_TAB_ON : COL_BTN,
                    () -> cfg.style = "plain");
                renderBtn(g, mx, my, ex + LABEL_W + 48, ey, 44, FIELD_H,
                    "fancy".equals(cfg.style) ? "§afancy" : "§8fancy",
                    "fancy".equals(cfg.style) ? COL_TAB_ON : COL_BTN,
                    () -> cfg.style = "fancy");
                drawLabel(g, "BG Color",     ex, ey + 18);
                drawLabel(g, "BG Opacity",   ex, ey + 36);
                drawLabel(g, "Text Color",   ex, ey + 54);
                drawLabel(g, "Link Color",   ex, ey + 72);
                drawColorSwatch(g, ex + LABEL_W + FIELD_W + 4, ey + 18, cfg.backgroundColor);
                drawColorSwatch(g, ex + LABEL_W + FIELD_W + 4, ey + 54, cfg.textColor);
                drawColorSwatch(g, ex + LABEL_W + FIELD_W + 4, ey + 72, cfg.linkColor);
                drawLabel(g, "Line Spacing", ex, ey + 90);
                drawLabel(g, "Padding",      ex, ey + 108);
                drawLabel(g, "Min Scale",    ex, ey + 126);
                int by = ey + 144;
                drawLabel(g, "Scale Long Lines", ex, by);
                renderToggle(g, mx, my, ex + LABEL_W, by, cfg.scaleLongLines, v -> cfg.scaleLongLines = v);
                by += FIELD_H + 4;
                drawLabel(g, "Show Above Chat", ex, by);
                renderToggle(g, mx, my, ex + LABEL_W, by, cfg.showAboveChat, v -> cfg.showAboveChat = v);
                by += FIELD_H + 4;
                drawLabel(g, "Captures Mouse", ex, by);
                renderToggle(g, mx, my, ex + LABEL_W, by, cfg.capturesMouse, v -> cfg.capturesMouse = v);
            }
            case TAB_ELEMENTS -> {
                renderElementsTab(g, mx, my, def, ex, ey);
            }
        }
    }

    // ── Elements tab ──────────────────────────────────────────────────────────

    private void renderElementsTab(GuiGraphics g, int mx, int my, HudConfig.PanelDef def, int ex, int ey) {
        List<HudConfig.ElementDef> elems = def.elements;

        if (selElement >= 0 && selElement < elems.size()) {
            // Element edit mode — fields are EditBox widgets positioned by init().
            // Rendered here are the non-field controls: labels, colour swatch, toggles, action buttons.
            HudConfig.ElementDef el = elems.get(selElement);
            g.drawString(font, "§eEditing element: §f" + el.id, ex, ey - 12, 0xFFFFFFFF, false);

            // Labels aligned to the EditBox widgets from init
            drawLabel(g, "Element ID", ex, ey);
            drawLabel(g, "Label",      ex, ey + 18);
            drawLabel(g, "Type",       ex, ey + 36);
            drawLabel(g, "Template",   ex, ey + 54);
            drawLabel(g, "Resource",   ex, ey + 72);
            drawLabel(g, "Text Color", ex, ey + 90);
            drawColorSwatch(g, ex + LABEL_W + FIELD_W + 4, ey + 90, el.textColor);
            drawLabel(g, "Max Scale",  ex, ey + 108);
            drawLabel(g, "Image W",    ex, ey + 126);
            drawLabel(g, "Image H",    ex, ey + 144);
            drawLabel(g, "Overlay X",  ex, ey + 162);
            drawLabel(g, "Overlay Y",  ex, ey + 180);

            g.drawString(font, "§8shown in Panel Picker", ex + LABEL_W + FIELD_W + 4, ey + 18, 0xFF444444, false);
            // type hint beside the Type row
            g.drawString(font, "§8text  or  image", ex + LABEL_W + FIELD_W + 4, ey + 36, 0xFF444444, false);

            // Boolean toggles (rendered after the FIELD_H widgets)
            int by = ey + 198;
            drawLabel(g, "Default Hidden", ex, by);
            renderToggle(g, mx, my, ex + LABEL_W, by, el.defaultHidden, v -> el.defaultHidden = v);
            by += FIELD_H + 4;
            drawLabel(g, "Overlay", ex, by);
            renderToggle(g, mx, my, ex + LABEL_W, by, el.overlay, v -> el.overlay = v);

            // Click actions — editable by operators only.
            boolean op = isOperator();
            // The action list starts below the last toggle, so this section moves if toggles are
            // added above it.
            int ay = by + FIELD_H + 10;
            g.drawString(font, "§bClick Actions:" + (op ? "" : " §8(operator only)"),
                ex, ay, 0xFFFFFFFF, false);
            ay += font.lineHeight + 2;
            List<HudConfig.ClickAction> actions = el.actions;
            for (int ai = 0; ai < actions.size(); ai++) {
                HudConfig.ClickAction act = actions.get(ai);
                boolean actSel = (op && ai == selAction);
                if (actSel) g.fill(ex - 2, ay - 1, ex + width - LIST_W - 16, ay + ROW_H + 1, COL_SEL_EL);
                String actLabel = nz(act.label);
                String actCmd   = nz(act.command);
                g.drawString(font,
                    "§8" + (ai + 1) + ". §7" + nz(act.type) +
                    (actLabel.isEmpty() ? "" : " §8(" + actLabel + ")") +
                    " §8→ §e" + (actCmd.isEmpty() ? nz(act.serverCommand) : actCmd),
                    ex + 2, ay + 2, 0xFFBBBBBB, false);
                if (op) {
                    final int ai2 = ai;
                    // Clicking the selected action again deselects it.
                    addZone(ex, ay, ex + 200, ay + ROW_H, () -> selAction = (selAction == ai2 ? -1 : ai2));
                    renderBtn(g, mx, my, ex + 200, ay + 1, 24, ROW_H - 2, "§c×", COL_BTN_RED, () -> {
                        // The lambda captured this frame's actions list. The click applies to that
                        // snapshot and then swaps in the new list.
                        List<HudConfig.ClickAction> mutable = new ArrayList<>(actions);
                        mutable.remove(ai2);
                        el.actions = mutable;
                        selAction = -1;
                    });
                }
                ay += ROW_H + 2;
            }

            if (op) {
                // Inline action editor (shown below the list while one is selected)
                if (selAction >= 0 && selAction < actions.size()) {
                    ay = renderInlineActionEditor(g, mx, my, el, actions.get(selAction), ex, ay);
                }

                // New actions default to run_command with a lone "/" and are selected at once, so
                // the inline editor opens on them.
                renderBtn(g, mx, my, ex, ay, 70, FIELD_H, "§a+ Add Action", COL_BTN_GREEN, () -> {
                    List<HudConfig.ClickAction> mutable = new ArrayList<>(actions);
                    HudConfig.ClickAction na = new HudConfig.ClickAction();
                    na.type    = "run_command";
                    na.command = "/";
                    na.label   = "";
                    mutable.add(na);
                    el.actions = mutable;
                    selAction  = mutable.size() - 1;
                });
                ay += FIELD_H + 4;
            } else if (actions.isEmpty()) {
                g.drawString(font, "§8(none)", ex + 2, ay + 2, 0xFF666666, false);
                ay += ROW_H;
            }

            // Element-edit footer row: ↑ ↓ Remove ← Back. Y is anchored just below
            // whatever the Actions section produced so these buttons never overlap
            // the "+ Add Action" button.
            int edBtnY = ay + 6;
            renderBtn(g, mx, my, ex,           edBtnY, 28, FIELD_H, "↑", COL_BTN, () -> moveElement(def, selElement, -1));
            renderBtn(g, mx, my, ex + 30,      edBtnY, 28, FIELD_H, "↓", COL_BTN, () -> moveElement(def, selElement,  1));
            renderBtn(g, mx, my, ex + 56 + 6,  edBtnY, 50, FIELD_H, "§cRemove", COL_BTN_RED, () -> {
                def.elements = removeAt(def.elements, selElement);
                // After removal the selection stays at the same index or moves to the new last
                // element. Removing the only element gives −1, which returns to the list view.
                selElement = Math.min(selElement, def.elements.size() - 1);
                selAction = -1;
                editorScroll = 0;
                rebuildWidgets();
            });
            renderBtn(g, mx, my, ex + 56 + 60, edBtnY, 40, FIELD_H, "§7← Back", COL_BTN, () -> {
                selElement = -1;
                listScroll = 0;
                editorScroll = 0;
                rebuildWidgets();
            });

        } else {
            // Element list view (scrolled by listScroll)
            g.drawString(font, "§7Elements (click to edit):", ex, ey, 0xFFAAAAAA, false);
            // Row y starts below the header and moves up by listScroll. Rows are spaced ROW_H + 2
            // = 16 px apart.
            int listY = ey + font.lineHeight + 4 - listScroll;
            int clipBot = height - FOOTER_H - ROW_H - 4;
            for (int i = 0; i < elems.size(); i++) {
                HudConfig.ElementDef el = elems.get(i);
                // Rows fully above ey or starting at or below clipBot are skipped but still
                // advance y. Row positions stay tied to their index.
                if (listY + ROW_H <= ey || listY >= clipBot) { listY += ROW_H + 2; continue; }   // off-window: skip draw + hit registration
                g.fill(ex - 2, listY - 1, width - MARGIN, listY + ROW_H - 1, COL_BTN_HOVER);
                String tag = el.overlay ? " §8[overlay]" : "";
                String hidden = el.defaultHidden ? " §8(hidden by default)" : "";
                g.drawString(font, "§f" + el.id + " §7(" + el.type + ")" + tag + hidden, ex + 2, listY + 2, 0xFFCCCCCC, false);

                final int idx = i;
                addZone(ex - 2, listY - 1, width - MARGIN, listY + ROW_H - 1, () -> {
                    selElement = idx;
                    selAction = -1;
                    editorScroll = 0;
                    rebuildWidgets();
                });
                listY += ROW_H + 2;
            }
            // Clamp the element-list scroll to its content height (measured against
            // the region just under the header we drew above).
            int elemListTop = ey + font.lineHeight + 4;
            // The extent is measured against the unscrolled top. For example, 20 rows take 320 px,
            // so a 150 px window allows 170 px of scroll.
            elementListMaxScroll = Math.max(0,
                elems.size() * (ROW_H + 2) - (clipBot - elemListTop));
            listScroll = Math.min(listScroll, elementListMaxScroll);

            int addY = height - FOOTER_H - ROW_H - 1;
            renderBtn(g, mx, my, ex, addY, 80, FIELD_H, "§a+ Add Element", COL_BTN_GREEN, () -> {
                List<HudConfig.ElementDef> mutable = new ArrayList<>(def.elements);
                HudConfig.ElementDef ne = new HudConfig.ElementDef();
                // The search starts at size + 1 and counts up past any taken element_N in this
                // panel. Three elements named element_1, element_2 and element_4 give element_5.
                int n = mutable.size() + 1;
                String nid = "element_" + n;
                // Pick the first element_N id not already used in this panel.
                while (true) {
                    boolean taken = false;
                    for (HudConfig.ElementDef existing : mutable) {
                        if (nid.equals(existing.id)) { taken = true; break; }
                    }
                    if (!taken) break;
                    n++;
                    nid = "element_" + n;
                }
                ne.id       = nid;
                ne.type     = "text";
                ne.template = "";
                mutable.add(ne);
                def.elements = mutable;
                selElement   = mutable.size() - 1;
                rebuildWidgets();
            });
        }
    }

    private int renderInlineActionEditor(GuiGraphics g, int mx, int my,
            HudConfig.ElementDef el, HudConfig.ClickAction act, int ex, int startY) {
        int y = startY + 2;
        // Background box
        g.fill(ex - 2, y - 1, width - MARGIN, y + ROW_H*4 + 8, 0x33FFFFFF);

        // Type toggle buttons
        g.drawString(font, "§7Type:", ex + 2, y + 2, 0xFFCCCCCC, false);
        final String[] types = {"run_command", "server_action", "open_panel", "close_panel"};
        int tx = ex + 34;
        for (String t : types) {
            boolean cur = t.equals(act.type);
            renderBtn(g, mx, my, tx, y + 1, 64, ROW_H - 2,
                cur ? "§a" + t : "§8" + t, cur ? COL_TAB_ON : COL_BTN, () -> act.type = t);
            tx += 66;
        }
        y += ROW_H + 2;

        // Type-specific hint
        String hint = switch(act.type != null ? act.type : "") {
            case "run_command"   -> "Command runs as the clicking player ({player} substituted)";
            case "server_action" -> "Server cmd runs from console ({player} substituted); never sent to clients";
            case "open_panel"    -> "Command = ID of the panel to open";
            case "close_panel"   -> "Closes this panel for the clicking player (no command needed)";
            default              -> "";
        };
        g.drawString(font, "§8" + hint, ex + 2, y + 2, 0xFF666666, false);
        y += ROW_H;

        // Command: label and value drawn immediately after "Command:", edit button
        // placed after the rendered text.
        String cmd = nz(act.command);
        g.drawString(font, "§7Command:", ex + 2, y + 2, 0xFFCCCCCC, false);
        g.drawString(font, "§e" + (cmd.isEmpty() ? "§8(empty)" : cmd),
            ex + 56, y + 2, 0xFFCCCCCC, false);
        // The Edit button follows the command text, offset by at most 100 px. A 40 px wide command
        // puts it at ex + 56 + 44.
        renderBtn(g, mx, my, ex + 56 + Math.min(100, font.width(cmd) + 4),
            y + 1, 36, ROW_H - 2, "Edit", COL_BTN,
            () -> openTextPrompt("Command", nz(act.command), v -> act.command = v));
        y += ROW_H + 2;

        // Server command
        String svc = nz(act.serverCommand);
        g.drawString(font, "§7Server cmd:", ex + 2, y + 2, 0xFFCCCCCC, false);
        g.drawString(font, "§c" + (svc.isEmpty() ? "§8(set on server)" : svc),
            ex + 60, y + 2, 0xFFCCCCCC, false);
        // When the server command is empty, the 84 px offset clears the "(set on server)"
        // placeholder instead of following the value's width.
        renderBtn(g, mx, my, ex + 60 + (svc.isEmpty() ? 84 : Math.min(100, font.width(svc) + 4)),
            y + 1, 36, ROW_H - 2, "Edit", COL_BTN,
            () -> openTextPrompt("Server Command", nz(act.serverCommand), v -> act.serverCommand = v));
        y += ROW_H + 2;

        // Label (tooltip): Edit button placed after the rendered label width.
        String lbl = nz(act.label);
        g.drawString(font, "§7Tooltip label:", ex + 2, y + 2, 0xFFCCCCCC, false);
        g.drawString(font, "§7" + (lbl.isEmpty() ? "§8(none)" : lbl),
            ex + 74, y + 2, 0xFFCCCCCC, false);
        renderBtn(g, mx, my, ex + 74 + Math.min(80, font.width(lbl) + 4),
            y + 1, 36, ROW_H - 2, "Edit", COL_BTN,
            () -> openTextPrompt("Tooltip Label", nz(act.label), v -> act.label = v));
        y += ROW_H + 4;

        return y;
    }

    // ── Field commit ──────────────────────────────────────────────────────────

    private void commitField(String key, String value) {
        if (working.isEmpty() || selPanel >= working.size()) return;
        HudConfig.PanelDef def = working.get(selPanel);
        HudConfig.PanelConfig cfg = def.config;

        // Validity is marked from the raw text before parsing. A rejected value keeps the previous
        // setting but still gets a red outline.
        markValidity(key, value);

        switch (key) {
            // Inner runs of whitespace become single underscores. "  my  panel " is stored as
            // "my_panel".
            case "id"    -> def.id = value.trim().replaceAll("\\s+", "_");
            case "title" -> def.title = value;
            // Numbers are clamped into range instead of rejected. "1.5" stores 1.0, and unparsable
            // text keeps the old value.
            case "offsetX"   -> cfg.offsetX = parseFloat(value, cfg.offsetX, 0f, 1f);
            case "offsetY"   -> cfg.offsetY = parseFloat(value, cfg.offsetY, 0f, 1f);
            case "width"     -> cfg.width   = parseInt(value, cfg.width, 10, 800);
            case "bgColor"   -> cfg.backgroundColor = value.trim();
            case "bgOpacity" -> cfg.backgroundOpacity = parseFloat(value, cfg.backgroundOpacity, 0f, 1f);
            case "textColor" -> cfg.textColor = value.trim();
            case "linkColor" -> cfg.linkColor = value.trim();
            case "lineSpace" -> cfg.lineSpacing = parseInt(value, cfg.lineSpacing, 1, 40);
            case "padding"   -> cfg.padding = parseInt(value, cfg.padding, 0, 20);
            case "minScale"  -> cfg.minFontScale = parseFloat(value, cfg.minFontScale, 0.1f, 1f);
            default -> {
                if (selElement >= 0 && selElement < def.elements.size()) {
                    HudConfig.ElementDef el = def.elements.get(selElement);
                    switch (key) {
                        case "elId"    -> el.id = value.trim();
                        case "elLabel" -> el.label = value;
                        case "elTpl"   -> el.template = value;
                        case "elRes"   -> el.resource = value.trim();
                        case "elType"  -> el.type = value.trim();
                        case "elColor" -> el.textColor = value.trim();
                        // Element scale shares the 0.1–1 range of the panel's Min Scale.
                        case "elScale" -> el.maxTextScale = parseFloat(value, el.maxTextScale, 0.1f, 1f);
                        case "elImgW"  -> el.imageWidth  = parseInt(value, el.imageWidth, 1, 512);
                        case "elImgH"  -> el.imageHeight = parseInt(value, el.imageHeight, 1, 512);
                        case "elOvX"   -> el.overlayX = parseInt(value, el.overlayX, -512, 512);
                        case "elOvY"   -> el.overlayY = parseInt(value, el.overlayY, -512, 512);
                    }
                }
            }
        }
    }

    /** Re-evaluate validity for {@code key}; updates {@link #invalidFields} for red outlines. */
    private void markValidity(String key, String value) {
        boolean valid = switch (key) {
            // Numeric fields are only checked for parseability here. Out-of-range values are
            // clamped by the parse helpers, not outlined.
            case "offsetX", "offsetY", "bgOpacity", "minScale", "elScale" -> isParsableFloat(value);
            case "width", "lineSpace", "padding", "elImgW", "elImgH", "elOvX", "elOvY" -> isParsableInt(value);
            // Panel colours must be #RRGGBB. The element colour may also be empty.
            case "bgColor", "textColor", "linkColor" -> isValidHexColor(value.trim(), false);
            case "elColor" -> isValidHexColor(value.trim(), true);
            // Only whitespace-only IDs are flagged. Uniqueness is checked at push time in
            // validateAll.
            case "id", "elId" -> !value.trim().isEmpty();
            case "elType" -> {
                String t = value.trim();
                yield t.equals("text") || t.equals("image");
            }
            default -> true;
        };
        if (valid) invalidFields.remove(key);
        else invalidFields.add(key);
    }

    private static boolean isParsableFloat(String s) {
        try { Float.parseFloat(s.trim()); return true; } catch (NumberFormatException e) { return false; }
    }
    private static boolean isParsableInt(String s) {
        try { Integer.parseInt(s.trim()); return true; } catch (NumberFormatException e) { return false; }
    }
    /** Empty allowed only when {@code allowEmpty}. Otherwise non-empty must be #RRGGBB. */
    private static boolean isValidHexColor(String s, boolean allowEmpty) {
        if (s.isEmpty()) return allowEmpty;
        return s.matches("#[0-9a-fA-F]{6}");
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            requestClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Zones are walked from last to first, so a zone registered later (drawn on top) wins
            // over an earlier one it overlaps. Clicks hit the zones of the previous frame, because
            // render clears and refills the list.
            for (int i = zones.size() - 1; i >= 0; i--) {
                ClickZone z = zones.get(i);
                if (mx >= z.x1()&& mx <= z.x2()&& my >= z.y1()&& my <= z.y2()) {
                    // Focus is cleared first because many actions call rebuildWidgets, which
                    // removes the focused EditBox.
                    setFocused(null);   // drop field focus before running the zone's action
                    z.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One wheel notch (dy = 1) moves 28 px, which is two rows. Positive dy scrolls toward the
        // top, so the offset is reduced by step.
        int step = (int)(dy * ROW_H * 2);
        if (mx < LIST_W) {
            panelScroll = Math.max(0, Math.min(panelListMaxScroll, panelScroll - step));
        } else if (selTab == TAB_ELEMENTS && selElement < 0) {
            // Element list → scroll its rows.
            listScroll = Math.max(0, Math.min(elementListMaxScroll, listScroll - step));
        } else {
            // Everything else (tabs 0–2 settings, the selected element's form, …) pans together.
            editorScroll = Math.max(0, Math.min(editorMaxScroll, editorScroll - step));
        }
        // The wheel event is always consumed, even when nothing could scroll.
        return true;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    /** Null-safe string: treats {@code null} as empty. */
    private static String nz(String value) { return value != null ? value : ""; }

    private void addNewPanel() {
        HudConfig.PanelDef p = new HudConfig.PanelDef();
        int n = working.size() + 1;
        String id = "panel_" + n;
        // Numbering starts at size + 1 and skips taken IDs. With panel_1 and panel_3 present,
        // panel_3 is taken and panel_4 is chosen.
        while (hasPanelId(id)) { n++; id = "panel_" + n; }
        p.id    = id;
        p.title = "";
        p.elements = new ArrayList<>();
        working.add(p);
    }

    private boolean hasPanelId(String id) {
        for (HudConfig.PanelDef p : working) if (id.equals(p.id)) return true;
        return false;
    }

    private void deleteSelectedPanel() {
        // A config must keep at least one panel. This is checked before arming, so the last panel
        // can never be armed for deletion.
        if (working.size() <= 1) {
            showFlash("§cCan't delete the last panel — a config needs at least one.");
            return;
        }
        // Two-step: first click arms, second click within window deletes.
        if (System.currentTimeMillis() >= deleteArmedUntil) {
            deleteArmedUntil = System.currentTimeMillis() + 3000;
            showFlash("§eClick §cConfirm? §eagain to delete '" + working.get(selPanel).id + "'");
            return;
        }
        deleteArmedUntil = 0;
        String deletedId = working.get(selPanel).id;
        working.remove(selPanel);
        // At least one panel remains here, so the clamp always yields a valid index.
        selPanel   = Math.min(selPanel, working.size() - 1);
        selElement = -1;
        selAction  = -1;
        showFlash("§cDeleted §7panel '" + deletedId + "' §8(removed from the server on next push)");
        rebuildWidgets();
    }

    /** Send the working set to the server. Refuses with a flashed message if validation fails or you're not an operator. */
    private void pushToServer() {
        // Op-gate re-checked here, not only on the button.
        LocalPlayer self = Minecraft.getInstance().player;
        // Permission is checked again here because this method can be reached from paths other
        // than the operator-only button.
        if (self == null || !self.hasPermissions(2)) {
            showFlash("§cYou need OP permission to push panel definitions.");
            return;
        }
        // Flush the current value of every field into the working copy.
        fields.forEach((k, box) -> commitField(k, box.getValue()));
        String error = validateAll();
        if (error != null) {
            showFlash("§cNot pushed: §7" + error);
            return;
        }
        // Removed IDs = anything the server knew about but isn't in our set anymore.
        Set<String> removed = new HashSet<>(serverKnownIds);
        removed.removeAll(currentIds());

        JsonObject payload = new JsonObject();
        payload.add("panels", JsonConfig.GSON.toJsonTree(working));
        payload.add("removed", JsonConfig.GSON.toJsonTree(removed));
        PacketDistributor.sendToServer(new SavePanelPayload(payload.toString()));
        // The clean snapshot and known IDs are updated right after sending. No reply from the
        // server is awaited.
        cleanJson = JsonConfig.GSON.toJson(working);
        serverKnownIds = currentIds();   // future pushes diff against this set, not the starting one
        // Disarm a pending discard-to-close, since the working copy now matches what was sent.
        escArmedUntil = 0;
        showFlash("§aSent " + working.size() + " panel(s)"
            + (removed.isEmpty() ? "" : " §7(+" + removed.size() + " removal(s))")
            + " §ato the server.");
    }

    /**
     * Validate the whole working set before push: empty or duplicate IDs, invalid anchors
     * and styles, malformed hex colours, bad element types, missing image resources and
     * unknown or incomplete click actions. Returns an error message, or null if valid.
     */
    private String validateAll() {
        Set<String> panelIds = new HashSet<>();
        Set<String> validAnchors = Set.of(ANCHORS);
        for (HudConfig.PanelDef p : working) {
            if (p.id == null || p.id.isBlank()) return "a panel has an empty ID (Info tab)";
            // Panel IDs must be unique across the whole set. Element IDs are only checked within
            // their own panel, since elementIds is rebuilt per panel.
            if (!panelIds.add(p.id)) return "duplicate panel ID '" + p.id + "'";
            if (p.config.anchor == null || !validAnchors.contains(p.config.anchor)) {
                return "panel '" + p.id + "' has invalid anchor '" + p.config.anchor + "'";
            }
            if (!"plain".equals(p.config.style) && !"fancy".equals(p.config.style)) {
                return "panel '" + p.id + "' has invalid style '" + p.config.style + "'";
            }
            if (!isValidHexColor(p.config.backgroundColor, false))
                return "panel '" + p.id + "' BG color must be #RRGGBB";
            if (!isValidHexColor(p.config.textColor, false))
                return "panel '" + p.id + "' text color must be #RRGGBB";
            if (!isValidHexColor(p.config.linkColor, false))
                return "panel '" + p.id + "' link color must be #RRGGBB";
            Set<String> elementIds = new HashSet<>();
            for (HudConfig.ElementDef el : p.elements) {
                if (el.id == null || el.id.isBlank()) return "panel '" + p.id + "' has an element with an empty ID";
                if (!elementIds.add(el.id))
                    return "panel '" + p.id + "' has duplicate element ID '" + el.id + "'";
                if (!"text".equals(el.type) && !"image".equals(el.type))
                    return "element '" + el.id + "' type must be text or image";
                // The element colour is trimmed before the check, the same as on commit. Null is
                // treated as empty, which is allowed.
                if (!isValidHexColor(el.textColor == null ? "" : el.textColor.trim(), true))
                    return "element '" + el.id + "' text color must be #RRGGBB or empty";
                if ("image".equals(el.type) && (el.resource == null || el.resource.isBlank()))
                    return "image element '" + el.id + "' needs a resource";
                for (HudConfig.ClickAction act : el.actions) {
                    String t = act.type == null ? "" : act.type;
                    switch (t) {
                        // close_panel needs no command, and run_command and server_action are not
                        // checked further. Only open_panel requires a non-blank target.
                        case "run_command", "server_action", "close_panel" -> { /* fine */ }
                        case "open_panel" -> {
                            if (act.command == null || act.command.isBlank())
                                return "open_panel action on '" + el.id + "' needs a target panel ID in Command";
                        }
                        default -> { return "element '" + el.id + "' has unknown action type '" + act.type + "'"; }
                    }
                }
            }
        }
        return null;
    }

    private void moveElement(HudConfig.PanelDef def, int idx, int dir) {
        int target = idx + dir;
        // Moving past either end is a no-op, so ↑ on the first element and ↓ on the last do
        // nothing.
        if (target < 0 || target >= def.elements.size()) return;
        // Lists are replaced with fresh copies instead of being mutated in place. The same pattern
        // is used for element and action edits throughout.
        List<HudConfig.ElementDef> mutable = new ArrayList<>(def.elements);
        HudConfig.ElementDef tmp = mutable.get(idx);
        mutable.set(idx, mutable.get(target));
        mutable.set(target, tmp);
        def.elements = mutable;
        selElement = target;
    }

    private static <T> List<T> removeAt(List<T> src, int idx) {
        List<T> mutable = new ArrayList<>(src);
        // An out-of-range index still returns a copy, with nothing removed.
        if (idx >= 0 && idx < mutable.size()) mutable.remove(idx);
        return mutable;
    }

    /**
     * Open a full-screen {@link TextPromptScreen} to edit a single string. On Done, the
     * callback is fired and the user lands back on this screen with widgets rebuilt
     * against the new value.
     */
    private void openTextPrompt(String label, String currentValue, Consumer<String> onDone) {
        // The callback applies the edited value first, then returns to this screen and rebuilds
        // the widgets so they show the new value.
        Minecraft.getInstance().setScreen(new TextPromptScreen(this, label, currentValue, v -> {
            onDone.accept(v);
            Minecraft.getInstance().setScreen(this);
            rebuildWidgets();
        }));
    }

    private void drawLabel(GuiGraphics g, String text, int ex, int y) {
        // Labels count toward the content height in pre-scroll coordinates, the same as zones and
        // fields.
        if (editorClip) editorContentBottom = Math.max(editorContentBottom, y + font.lineHeight + editorScrollForCurrentView());
        g.drawString(font, "§7" + text + ":", ex, y + 2, 0xFFAAAAAA, false);
    }

    private void renderAnchorCycle(GuiGraphics g, int mx, int my, int x, int y, HudConfig.PanelConfig cfg) {
        int cur = 0;
        // An anchor not in the list is treated as index 0. From there ▶ gives TOP_CENTER and ◀
        // gives HOTBAR_RIGHT.
        for (int i = 0; i < ANCHORS.length; i++) if (ANCHORS[i].equals(cfg.anchor)) { cur = i; break; }
        final int idx = cur;
        renderBtn(g, mx, my, x, y, 12, FIELD_H, "◀", COL_BTN, () ->
            cfg.anchor = ANCHORS[(idx - 1 + ANCHORS.length) % ANCHORS.length]);
        // The name is centred in the 110 px control between the two 12 px arrows: x + 12 + 43.
        g.drawCenteredString(font, "§e" + cfg.anchor, x + 12 + (110 - 24) / 2, y + 2, 0xFFFFFFFF);
        renderBtn(g, mx, my, x + 110 - 12, y, 12, FIELD_H, "▶", COL_BTN, () ->
            cfg.anchor = ANCHORS[(idx + 1) % ANCHORS.length]);
    }

    private void drawColorSwatch(GuiGraphics g, int x, int y, String hex) {
        // Nothing is drawn for null or malformed colours, so a missing swatch marks an invalid
        // value.
        if (hex == null || !isValidHexColor(hex.trim(), false)) return;
        int rgb;
        // The hex digits after '#' are parsed as RGB. "#FF8800" gives 0xFF8800.
        try { rgb = Integer.parseInt(hex.trim().substring(1), 16); }
        catch (NumberFormatException ex) { return; }
        g.fill(x - 1, y - 1, x + FIELD_H + 1, y + FIELD_H + 1, 0xFF888888);
        // Alpha is forced to opaque, so the swatch for "#FF8800" is filled with 0xFFFF8800.
        g.fill(x, y, x + FIELD_H, y + FIELD_H, 0xFF000000 | rgb);
    }

    /** Toggle button: green ON / red OFF, clicking calls setter with the flipped value. */
    private void renderToggle(GuiGraphics g, int mx, int my, int x, int y, boolean value, Consumer<Boolean> setter) {
        renderBtn(g, mx, my, x, y, 30, FIELD_H,
            value ? "§aON" : "§cOFF", value ? COL_BTN_GREEN : COL_BTN_RED,
            () -> setter.accept(!value));
    }

    private void renderBtn(GuiGraphics g, int mx, int my, int x, int y, int w, int h, String label, int bg, Runnable action) {
        // Hover bounds are inclusive on all four edges, matching the click test in mouseClicked.
        boolean hov = mx >= x&& mx <= x + w && my >= y && my <= y + h;
        g.fill(x, y, x + w, y + h, bg);
        if (hov) g.fill(x, y, x + w, y + h, COL_BTN_HOVER);
        g.fill(x, y, x + w, y + 1, 0x44FFFFFF);
        int tw = font.width(label);
        g.drawString(font, label, x + (w - tw) / 2, y + (h - font.lineHeight) / 2 + 1, 0xFFFFFFFF, false);
        // Every button registers its click zone while being drawn. Only what was rendered in the
        // last frame can be clicked.
        addZone(x, y, x + w, y + h, action);
    }

    private static float parseFloat(String s, float fallback, float min, float max) {
        // Out-of-range input is clamped, not rejected. "-3" with a minimum of 0 gives 0.
        try { return Math.max(min, Math.min(max, Float.parseFloat(s.trim()))); }
        catch (NumberFormatException e) { return fallback; }
    }

    private static int parseInt(String s, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(s.trim()))); }
        catch (NumberFormatException e) { return fallback; }
    }

    private static String fmt(float f) {
        // Locale.ROOT keeps the decimal point parseable by Float.parseFloat
        return (f == (int) f) ? String.valueOf((int) f) : String.format(Locale.ROOT, "%.4f", f);
    }

    /** Fresh deep copy via JSON — so screen edits never touch the live client set. */
    private static List<HudConfig.PanelDef> deepCopyPanels(List<HudConfig.PanelDef> src) {
        List<HudConfig.PanelDef> result = new ArrayList<>(src.size());
        for (HudConfig.PanelDef p : src) {
            String json = JsonConfig.GSON.toJson(p, HudConfig.PanelDef.class);
            HudConfig.PanelDef copy = JsonConfig.GSON.fromJson(json, HudConfig.PanelDef.class);
            // The copy's element list is wrapped in a new ArrayList so the screen owns it.
            if (copy.elements != null) copy.elements = new ArrayList<>(copy.elements);
            result.add(copy);
        }
        return result;
    }
}
