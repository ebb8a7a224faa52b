/*
 * Draws a fixed-width panel at the right edge of the window where the player can change the
 * personal HUD scale, hide, show, reset and reorder elements, and toggle whole panels. Each render
 * call recomputes the layout from HudClientHandler's panel definitions, redraws everything and
 * rebuilds the click zones that mouseClicked hit-tests, so a click acts on what the latest frame
 * drew. Only the rows between the pinned header and footer scroll. Render derives maxScroll and
 * the scrollbar thumb geometry, which the mouse handlers reuse for dragging and wheel scrolling.
 * Element settings and scale go to PersonalHudConfig, while panel toggles go out as a server
 * command.
 */
package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Personal config screen: global HUD scale, per-player element visibility and order,
 * and panel show/hide toggles.
 */
public class PanelPickerScreen extends Screen {

    // ── Layout constants ──────────────────────────────────────────────────────
    private static final int PANEL_W      = 210;
    /**
     * Each panel row and element row takes this height, both in render and in rebuildLayout, so
     * the scroll range and the panel height agree.
     */
    private static final int ROW_H        = 14;
    private static final int BTN_W        = 30;
    private static final int BTN_H        = 10;
    private static final int ARROW_W      = 9;   // width of ↑ / ↓ reorder buttons

    // Pinned header height (title, scale row and separator)
    private static final int HEADER_H     = 37;
    // Pinned footer height (separator and close button)
    private static final int FOOTER_H     = 18;
    private static final int MARGIN       = 4;
    /**
     * Upper bound on the panel height. At this cap the scroll area is 260 - 37 - 18 = 205 px,
     * about 14 full rows, and any further rows are reached by scrolling.
     */
    private static final int MAX_H        = 260;

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int COL_BG          = 0xD8101820;
    private static final int COL_BORDER      = 0xFF55D8FB;
    private static final int COL_SEPARATOR   = 0x66AAAAAA;
    private static final int COL_PANEL_ON    = 0xFFDDDDDD;
    private static final int COL_PANEL_OFF   = 0xFF777777;
    private static final int COL_EL_ON       = 0xFFAAAAAA;
    private static final int COL_EL_OFF      = 0xFF555555;
    private static final int COL_BTN_HIDE    = 0xCC883333;   // dark red
    private static final int COL_BTN_SHOW    = 0xCC337733;   // dark green
    private static final int COL_BTN_SCALE   = 0xCC335577;   // for −/+ and ↑/↓ buttons
    private static final int COL_BTN_CLOSE   = 0xCC444444;
    private static final int COL_BTN_HOVER   = 0xFFEEEEEE;
    private static final int COL_SCROLL_BAR  = 0x88AADDFF;

    // ── State ─────────────────────────────────────────────────────────────────
    private int scrollOffset  = 0;
    /**
     * Pixels of content beyond the visible area. It is recomputed at the end of each render and
     * used by the mouse handlers until the next frame.
     */
    private int maxScroll     = 0;
    private int contentH      = 0;
    private int panelH        = 0;
    private int panelX, panelY;

    /**
     * Hit rectangles of the buttons drawn in the latest frame, in draw order. Every render call
     * clears and refills them, and mouseClicked runs the first one that contains the cursor.
     */
    private final List<ClickZone> zones = new ArrayList<>();
    private record ClickZone(int x1, int y1, int x2, int y2, Runnable action) {}

    // Tracks whether the latest left-button press started inside the panel bounds.
    // A press that starts outside and is released outside closes the screen.
    private boolean pressStartedInside = false;

    // ── Scrollbar drag state ──────────────────────────────────────────────────
    /** True while the user is dragging the scrollbar thumb. */
    private boolean draggingScrollbar = false;
    /** Y-offset within the thumb where the drag grabbed it. */
    private double scrollbarGrabDY = 0;
    /** Geometry cached by render() for use in mouse event handlers. */
    private int thumbY, thumbH, trackTop, trackBot;

    // ── Hold-to-scale state ───────────────────────────────────────────────────
    // Direction: -1 = −, +1 = +, 0 = nothing held
    private int  heldScaleDir = 0;
    /**
     * Time in milliseconds after which the next held-scale step may apply. A press sets it 350 ms
     * ahead, and each repeat check sets it 120 ms ahead.
     */
    private long nextRepeatAt = 0;
    private static final long REPEAT_DELAY_MS    = 350;
    private static final long REPEAT_INTERVAL_MS = 120; // ~8 steps/sec while held

    public PanelPickerScreen() {
        super(Component.literal("Panel & Element Picker"));
    }

    /**
     * Returning false keeps a single-player game running while the picker is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        rebuildLayout();
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Recomputing the layout every frame lets the panel follow window resizes and changes in
        // the panel definitions. The zones must be cleared first because each renderButton call
        // below appends one.
        rebuildLayout();
        zones.clear();

        // Panel background + border
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, COL_BG);
        drawBorder(g, panelX, panelY, PANEL_W, panelH, COL_BORDER);

        // ── Pinned header (never scrolls) ─────────────────────────────────────
        int hdrY = panelY;
        g.drawCenteredString(font, "§bPanel & Element Picker",
                panelX + PANEL_W / 2, hdrY + 3, 0xFFFFFFFF);

        // Global scale row
        float scale = PersonalHudConfig.getGlobalScale();
        // Shows the scale as a whole percentage, for example 1.05 is shown as 105%.
        String scaleLabel = String.format("§7Scale: §e%.0f%%", scale * 100);
        g.drawString(font, scaleLabel, panelX + MARGIN + 2, hdrY + 14 + 4, 0xFFFFFFFF, false);

        // With PANEL_W 210, BTN_W 30 and MARGIN 4, the minus button spans 146 to 176 and the plus
        // button 178 to 208, measured from panelX.
        int minusX = panelX + PANEL_W - BTN_W * 2 - MARGIN;
        int plusX  = panelX + PANEL_W - BTN_W - 2;
        int btnY   = hdrY + 14 + 2;
        // The lambda captures the scale read in this frame, so a click applies one 0.05 step from
        // that value and starts a hold. Repeats begin only after REPEAT_DELAY_MS.
        renderButton(g, mx, my, minusX, btnY, BTN_W, BTN_H, "§c−", COL_BTN_SCALE, () -> {
            PersonalHudConfig.setGlobalScale(scale - 0.05f);
            heldScaleDir = -1;
            nextRepeatAt = System.currentTimeMillis() + REPEAT_DELAY_MS;
        });
        renderButton(g, mx, my, plusX, btnY, BTN_W, BTN_H, "§a+", COL_BTN_SCALE, () -> {
            PersonalHudConfig.setGlobalScale(scale + 0.05f);
            heldScaleDir = 1;
            nextRepeatAt = System.currentTimeMillis() + REPEAT_DELAY_MS;
        });

        // Process held scale repeat — only applied while the cursor stays over the held button
        if (heldScaleDir != 0 && System.currentTimeMillis() >= nextRepeatAt) {
            // Repeats are driven from render, so at most one step applies per frame. A step
            // applies only while the cursor stays over the button that started the hold; moving
            // off skips steps, but the hold lasts until release.
            int activeX = heldScaleDir < 0 ? minusX : plusX;
            boolean still = mx >= activeX && mx <= activeX + BTN_W
                         && my >= btnY  && my <= btnY  + BTN_H;
            if (still) {
                // This reads the current value rather than the captured one, so steps accumulate.
                // Holding plus from 100% for half a second gives the first step plus repeats at
                // 350 and 470 ms, which ends at 115%.
                PersonalHudConfig.setGlobalScale(
                        PersonalHudConfig.getGlobalScale() + heldScaleDir * 0.05f, false);
            }
            // This is rescheduled even when the cursor is off the button, so stepping resumes
            // within 120 ms once the cursor returns.
            nextRepeatAt = System.currentTimeMillis() + REPEAT_INTERVAL_MS;
        }

        // Thin separator line below the header
        int sepY = hdrY + HEADER_H - 5;
        // The separator sits 5 px above the top of the scroll area, so it stays inside the pinned
        // header.
        g.fill(panelX + MARGIN, sepY, panelX + PANEL_W - MARGIN, sepY + 1, COL_SEPARATOR);

        // ── Scrollable content between the pinned header and footer ──
        // Rows outside the content area are skipped.
        int clipTop = panelY + HEADER_H;
        int clipBot = panelY + panelH - FOOTER_H;
        // Rows start at the top of the scroll area, shifted up by scrollOffset. curY advances for
        // every row, drawn or skipped, so after the loop it measures the full content height.
        int curY = clipTop - scrollOffset;

        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
        Set<String> disabled = HudClientHandler.getDisabledPanels();

        for (HudConfig.PanelDef def : defs) {
            boolean panelDisabled = disabled.contains(def.id);

            // Panel row
            String panelName = (def.title != null && !def.title.isEmpty()) ? def.title : def.id;
            // Only rows at least partly inside the scroll area are drawn and get click zones, so a
            // scrolled-out row's buttons cannot be clicked.
            if (rowVisible(curY, clipTop, clipBot)) {
                String prefix = panelDisabled ? "§7○ " : "§a● ";
                int nameCol = panelDisabled ? COL_PANEL_OFF : COL_PANEL_ON;
                g.drawString(font, prefix + panelName, panelX + MARGIN + 2, curY + 2, nameCol, false);
                String panelId = def.id;
                // Panel visibility is toggled through a server command, not PersonalHudConfig. The
                // label and color shown here follow HudClientHandler's disabled set.
                renderButton(g, mx, my,
                        panelX + PANEL_W - BTN_W - 2, curY + 2,
                        BTN_W, BTN_H,
                        panelDisabled ? "§aShow" : "§cHide",
                        panelDisabled ? COL_BTN_SHOW : COL_BTN_HIDE,
                        () -> togglePanelOnServer(panelId));
            }
            curY += ROW_H;

            // Element rows — in display order
            int[] displayOrder = HudClientHandler.orderedElementIndices(def);
            // orderedElementIndices yields indices into def.elements. moveElement walks the same
            // order, so a swap there matches what the rows show.
            for (int di = 0; di < displayOrder.length; di++) {
                HudConfig.ElementDef el = def.elements.get(displayOrder[di]);
                boolean elDisabled = PersonalHudConfig.isElementHidden(def.id, el);
                // Elements without a personal override are tagged "(default)" and get no Reset
                // button.
                boolean hasOverride = PersonalHudConfig.hasElementOverride(def.id, el.id);

                if (rowVisible(curY, clipTop, clipBot)) {
                    String elLabel = (el.label != null && !el.label.isEmpty()) ? el.label : el.id;
                    String typeTag = el.overlay ? " §8[overlay]" : "";
                    String overrideTag = hasOverride ? "" : " §8(default)";
                    int col = elDisabled ? COL_EL_OFF : COL_EL_ON;
                    g.drawString(font, "§8  · §7" + elLabel + typeTag + overrideTag,
                            panelX + MARGIN + 10, curY + 2, col, false);

                    String panelId = def.id;

                    // Buttons are packed right to left, starting 2 px inside the right border.
                    // Without an override, measured from panelX, Hide/Show spans 178 to 208, the
                    // down arrow 167 to 176 and the up arrow 156 to 165. An override shifts all of
                    // them 32 px left to make room for Reset.
                    int curBtnX = panelX + PANEL_W - 2;
                    if (hasOverride) {
                        curBtnX -= BTN_W;
                        renderButton(g, mx, my, curBtnX, curY + 2, BTN_W, BTN_H, "§7Reset",
                                COL_BTN_CLOSE, () -> {
                                    PersonalHudConfig.clearElementOverride(panelId, el.id);
                                });
                        curBtnX -= 2;
                    }
                    curBtnX -= BTN_W;
                    // The lambda captures this frame's hidden state and writes its negation, so
                    // each click flips visibility once.
                    renderButton(g, mx, my, curBtnX, curY + 2, BTN_W, BTN_H,
                            elDisabled ? "§aShow" : "§cHide",
                            elDisabled ? COL_BTN_SHOW : COL_BTN_HIDE,
                            () -> PersonalHudConfig.setElementHidden(panelId, el.id, !elDisabled));

                    // Show ↑/↓ reorder buttons only for sortable (non-overlay) elements
                    if (!el.overlay) {
                        // ↓ (move toward bottom)
                        curBtnX -= ARROW_W + 2;
                        renderButton(g, mx, my, curBtnX, curY + 2, ARROW_W, BTN_H, "§e↓",
                                COL_BTN_SCALE, () -> moveElement(def, el, +1));
                        // ↑ (move toward top)
                        curBtnX -= ARROW_W + 2;
                        renderButton(g, mx, my, curBtnX, curY + 2, ARROW_W, BTN_H, "§e↑",
                                COL_BTN_SCALE, () -> moveElement(def, el, -1));
                    }
                }
                curY += ROW_H;
            }
        }

        // Compute content height and cache scrollbar geometry
        contentH = (curY + scrollOffset) - clipTop;
        // contentH equals the row count times ROW_H, and the scroll range is the part that
        // overflows. For example, 400 px of rows in a 205 px area gives a maxScroll of 195.
        maxScroll = Math.max(0, contentH - (clipBot - clipTop));
        // Clamps an offset left too large after rows disappear or the window grows. This frame's
        // rows were already placed with the old offset, so the change shows from the next frame.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Cache geometry for drag handlers
        this.trackTop = clipTop;
        this.trackBot = clipBot;

        if (maxScroll > 0) {
            int sbH   = clipBot - clipTop;
            // The thumb length is proportional to the visible share of the content, with a 12 px
            // minimum. With a 205 px track and maxScroll 195 it is 205 * 205 / 400, about 105 px,
            // and its top travels the remaining 100 px as scrollOffset goes from 0 to 195.
            this.thumbH = Math.max(12, (int)((float) sbH / (sbH + maxScroll) * sbH));
            this.thumbY = clipTop + (int)((float) scrollOffset / maxScroll * (sbH - this.thumbH));

            // The bar widens from 3 to 4 px while hovered or dragged. The hover strip is the
            // rightmost 6 px, the same strip that mouseClicked treats as the scrollbar.
            boolean hover = draggingScrollbar
                    || (mx >= panelX + PANEL_W - MARGIN - 2 && mx <= panelX + PANEL_W
                        && my >= clipTop && my <= clipBot);
            int sbW   = hover ? 4 : 3;
            int sbX   = panelX + PANEL_W - sbW;
            g.fill(sbX, this.thumbY, panelX + PANEL_W - 1, this.thumbY + this.thumbH,
                    hover ? 0xCCAADDFF : COL_SCROLL_BAR);
        } else {
            // A zero thumb height tells mouseClicked that there is no scrollbar to grab.
            this.thumbH = 0;
        }

        // Scroll overflow indicators
        if (scrollOffset > 0) {
            // A translucent band at either edge of the scroll area shows that more rows lie beyond
            // it.
            g.fill(panelX + 1, clipTop, panelX + PANEL_W - MARGIN, clipTop + 6, 0x66101820);
        }
        if (scrollOffset < maxScroll) {
            g.fill(panelX + 1, clipBot - 6, panelX + PANEL_W - MARGIN, clipBot, 0x66101820);
        }

        // ── Pinned footer (never scrolls) ─────────────────────────────────────
        int ftrY = panelY + panelH - FOOTER_H;
        g.fill(panelX + MARGIN, ftrY + 2 - 1, panelX + PANEL_W - MARGIN, ftrY + 2, COL_SEPARATOR);
        int closeW = BTN_W + 10;
        // The button closes the picker by clearing the current screen, which runs removed and so
        // ends any scale hold.
        renderButton(g, mx, my,
                panelX + PANEL_W / 2 - closeW / 2, ftrY + 2 + 1,
                closeW, BTN_H, "§7Close", COL_BTN_CLOSE,
                () -> Minecraft.getInstance().setScreen(null));
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Recorded for every mouse button, before any hit test, so that mouseReleased can tell
        // whether the press began outside the panel.
        pressStartedInside = mx >= panelX && mx <= panelX + PANEL_W
                          && my >= panelY && my <= panelY + panelH;

        // The scrollbar strip is tested before the button zones, so a left press there starts a
        // drag even where the strip overlaps the right end of a button.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Scrollbar thumb click / track jump
            if (maxScroll > 0 && thumbH > 0 &&
                mx >= panelX + PANEL_W - MARGIN - 2 && mx <= panelX + PANEL_W &&
                my >= trackTop && my <= trackBot) {

                if (my >= thumbY && my <= thumbY + thumbH) {
                    // Click on thumb — record grab offset, start drag
                    scrollbarGrabDY = my - thumbY;
                } else {
                    // Click on track — jump thumb to click position
                    scrollbarGrabDY = thumbH / 2.0;
                    // A centered grab offset moves the thumb's middle to the cursor. For example,
                    // a press at y 200 with a 105 px thumb aims the thumb top at 147.5.
                    applyScrollbarDrag(my);
                }
                draggingScrollbar = true;
                return true;
            }

            // Zone clicks (buttons)
            for (ClickZone z : zones) {
                // The first zone that contains the cursor runs and consumes the click, so zones
                // that overlap are resolved by draw order.
                if (mx >= z.x1() && mx <= z.x2() && my >= z.y1() && my <= z.y2()) {
                    z.action().run();
                    return true;
                }
            }
        }
        // Presses with other buttons, and left presses that hit nothing, go on to the base screen.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drag events are consumed only while a scrollbar drag is active. mouseClicked starts the
        // drag and a left release ends it.
        if (draggingScrollbar) {
            applyScrollbarDrag(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /** Converts the current mouse Y position to a scrollOffset using the grab offset. */
    private void applyScrollbarDrag(double mouseY) {
        // Clamps the thumb top into the track and maps its position linearly onto 0 to maxScroll.
        // For example, a track from 100 to 305, a 105 px thumb and the cursor at 200 with a grab
        // of 52.5 give a top of 147, a fraction of 0.47 and a scrollOffset of 92.
        int sbH    = trackBot - trackTop;
        int newTop = (int) Math.max(trackTop, Math.min(trackBot - thumbH, mouseY - scrollbarGrabDY));
        // When the thumb fills the whole track there is no travel, so the fraction falls back to 0
        // instead of dividing by zero.
        float frac = (sbH - thumbH) <= 0 ? 0f
                : (float)(newTop - trackTop) / (sbH - thumbH);
        scrollOffset = Math.round(frac * maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta, double dirY) {
        if (mx >= panelX && mx <= panelX + PANEL_W
                && my >= panelY && my <= panelY + panelH) {
            // Each wheel notch moves two rows, 28 px, and the result stays between 0 and the last
            // frame's maxScroll. A positive dirY lowers the offset.
            scrollOffset = Math.max(0, Math.min(maxScroll,
                    scrollOffset - (int)(dirY * ROW_H * 2)));
            return true;
        }
        return super.mouseScrolled(mx, my, delta, dirY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key mappings are not clicked while a screen is open, so the picker's own key is passed
        // on here; onClientTick then closes the picker.
        if (ClientSetup.HUD_PANELS_KEY.matches(keyCode, scanCode)) {
            KeyMapping.click(InputConstants.getKey(keyCode, scanCode));
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Ensure pending disk save is flushed if screen closes mid-hold
        if (heldScaleDir != 0) {
            heldScaleDir = 0;
            PersonalHudConfig.flushNow();
        }
        super.removed();
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any left release ends a scale hold and a scrollbar drag, wherever the cursor is.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Stop scale hold — flush saved config immediately
            if (heldScaleDir != 0) {
                heldScaleDir = 0;
                PersonalHudConfig.flushNow();
            }
            draggingScrollbar = false;

            // Close the screen if the press started outside and was released outside.
            boolean releasedOutside = mx < panelX || mx > panelX + PANEL_W
                                   || my < panelY || my > panelY + panelH;
            // A press and release both outside the panel close the picker. A press inside that is
            // released outside does not.
            if (!pressStartedInside && releasedOutside) {
                Minecraft.getInstance().setScreen(null);
                return true;
            }
        }
        return super.mouseReleased(mx, my, button);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void rebuildLayout() {
        // Counts one row per panel plus one per element, the same rows that render walks. An
        // uncapped panel therefore fits every row plus the 4 px margin and needs no scrolling. For
        // example, two panels with three elements each make 8 rows, 112 px, and a height of 171.
        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
        int rows = 0;
        for (HudConfig.PanelDef def : defs) {
            rows += 1 + def.elements.size();
        }
        int rawContentH = rows * ROW_H;
        // Total height = header + content + footer, capped at MAX_H
        panelH = Math.min(MAX_H, HEADER_H + rawContentH + FOOTER_H + MARGIN);
        // Pin to the right edge, 4 px from the edge
        panelX = width - PANEL_W - MARGIN;
        // Vertically centred, at least MARGIN from the top
        panelY = Math.max(MARGIN, (height - panelH) / 2);
    }

    /** Draw a flat button and register its click zone. */
    private void renderButton(GuiGraphics g, int mx, int my,
                               int x, int y, int w, int h,
                               String label, int baseCol, Runnable action) {
        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + h;
        // A hovered button is blended 30% toward the hover color. That blend also raises the
        // alpha, so the fill becomes more opaque.
        int bg = hovered ? blend(baseCol, COL_BTN_HOVER, 0.3f) : baseCol;
        g.fill(x, y, x + w, y + h, bg);
        // Top highlight
        g.fill(x, y, x + w, y + 1, 0x66FFFFFF);
        // Bottom shadow
        g.fill(x, y + h - 1, x + w, y + h, 0x44000000);
        // The label is centered with integer halving, so an odd leftover width puts the extra
        // pixel on the right.
        g.drawString(font, label,
                x + (w - font.width(label)) / 2,
                y + (h - font.lineHeight) / 2 + 1,
                0xFFFFFFFF, false);
        // The zone uses the same inclusive bounds as the hover test, so the button that looks
        // hovered is the one a click runs.
        zones.add(new ClickZone(x, y, x + w, y + h, action));
    }

    private static boolean rowVisible(int rowY, int clipTop, int clipBot) {
        // A row counts as visible if any of its pixels overlap the area. A row starting 10 px
        // above clipTop is drawn, while one starting 14 px above is not.
        return rowY + ROW_H > clipTop && rowY < clipBot;
    }

    /**
     * The four 1 px edges lie inside the given rectangle, so the border covers the outermost
     * pixels of the background.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x,         y,         x + w,     y + 1,     col);
        g.fill(x,         y + h - 1, x + w,     y + h,     col);
        g.fill(x,         y,         x + 1,     y + h,     col);
        g.fill(x + w - 1, y,         x + w,     y + h,     col);
    }

    /**
     * Swaps {@code el} one position in the display order of {@code def}.
     * {@code dir = -1} moves toward the top; {@code dir = +1} toward the bottom.
     * Overlay elements are skipped when finding the swap target.
     */
    private void moveElement(HudConfig.PanelDef def, HudConfig.ElementDef el, int dir) {
        // Works on element ids in the current display order, overlay elements included, and saves
        // the full reordered list.
        List<String> ids = new ArrayList<>();
        for (int idx : HudClientHandler.orderedElementIndices(def)) {
            ids.add(def.elements.get(idx).id);
        }
        int pos = ids.indexOf(el.id);
        if (pos < 0) return;

        // Overlay elements keep their slots. With the order a, o, b where o is an overlay, moving
        // b up skips o and swaps b with a, giving b, o, a.
        int swapPos = pos + dir;
        // Skip over overlay elements
        while (swapPos >= 0 && swapPos < ids.size() && isOverlayId(def, ids.get(swapPos))) {
            swapPos += dir;
        }
        if (swapPos < 0 || swapPos >= ids.size()) return; // boundary

        Collections.swap(ids, pos, swapPos);
        PersonalHudConfig.setElementOrder(def.id, ids);
    }

    /**
     * An id not found in the panel counts as non-overlay, so it is never skipped.
     */
    private static boolean isOverlayId(HudConfig.PanelDef def, String elId) {
        for (HudConfig.ElementDef e : def.elements) {
            if (e.id.equals(elId)) return e.overlay;
        }
        return false;
    }

    /**
     * Interpolates each 8-bit channel, alpha included, and truncates toward zero. A channel of 100
     * blended toward 200 at t = 0.3 becomes 130.
     */
    private static int blend(int c1, int c2, float t) {
        int r1 = (c1>>16)&0xFF, g1 = (c1>>8)&0xFF, b1 = c1&0xFF, a1 = (c1>>24)&0xFF;
        int r2 = (c2>>16)&0xFF, g2 = (c2>>8)&0xFF, b2 = c2&0xFF, a2 = (c2>>24)&0xFF;
        int ro = (int)(r1+(r2-r1)*t), go = (int)(g1+(g2-g1)*t);
        int bo = (int)(b1+(b2-b1)*t), ao = (int)(a1+(a2-a1)*t);
        return (ao<<24)|(ro<<16)|(go<<8)|bo;
    }

    /**
     * Does nothing when there is no player, for example when no world is loaded. The command text
     * is sent without a leading slash.
     */
    private static void togglePanelOnServer(String panelId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.connection.sendCommand("coloscoreboard panel toggle " + panelId);
        }
    }
}
