package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.belralor.coloscoreboard.network.HudValuesPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Drag-based HUD layout editor.
 *
 * Interactions:
 *   - Drag a panel → moves it; on release the anchor is picked from the
 *     quadrant the panel's centre sits in (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT,
 *     or BOTTOM_RIGHT) and the offset is measured from those edges.
 *   - Snapping: while dragging, the panel's edges and centre snap to the
 *     screen edges and centre and to the other panels' edges. Guide lines
 *     are drawn. Hold Alt to disable for free placement.
 *   - Drag a panel's bottom-right handle → resizes the width.
 *   - Right-click a panel → reset that panel to the server-side default.
 *   - Click overlay element (small green box) + drag → persists an offset
 *     relative to the element's default overlayX/overlayY.
 *   - Right-click an overlay element → revert that element to server default.
 *   - Ctrl+scroll with a panel selected → adjust background opacity (0.0–1.0).
 *   - Tab / Shift+Tab → cycle selection forward / backward through panels.
 *   - Arrow keys → nudge the selected panel 1 px; Shift+Arrow → 5 px.
 *   - Z / Ctrl+Z → undo last change; Y / Shift+Z → redo. Stack depth is
 *     capped at 64 entries. Consecutive nudges or opacity scrolls on the
 *     same panel coalesce into a single undo entry.
 *   - H → toggle an in-screen help overlay listing all controls.
 *   - Esc → save + exit (changes are saved when the screen closes).
 */
public class HudEditScreen extends Screen {

    private static final int HANDLE_SIZE    = 8;
    private static final int BORDER_IDLE    = 0xFF55D8FB;
    private static final int BORDER_SEL     = 0xFFFFAA00;
    private static final int FILL_IDLE      = 0x2255D8FB;
    private static final int FILL_SEL       = 0x33FFAA00;
    private static final int HANDLE_COLOR   = 0xCCFFFFFF;
    private static final int OVERLAY_BORDER = 0xFF66CC44;
    private static final int OVERLAY_BORDER_S = 0xFFFF44FF;
    private static final int OVERLAY_FILL   = 0x1566CC44;
    private static final int OVERLAY_FILL_S = 0x33FF44FF;
    private static final int GUIDE_COLOR    = 0xAAFFAA00;
    private static final int HELP_BG        = 0xE0101820;

    /**
     * Distance in virtual pixels, the same space panels are laid out in.
     */
    private static final int SNAP_DIST = 6;

    /** In-memory copy of the user's personal overrides. */
    private final Map<String, PersonalHudConfig.PanelOverride> edits;
    /** In-memory copy of the user's overlay offset overrides keyed by panel id. */
    private final Map<String, Map<String, int[]>> overlayEdits;

    /** Selected panel id (or null). */
    private String selectedId = null;

    // ── Drag state ────────────────────────────────────────────────────────────
    /** Panel being dragged by its body or resized by its handle, or null. */
    private String dragId = null;
    private boolean resizing = false;
    private double dragStartMX, dragStartMY;
    private int dragStartPX, dragStartPY, dragStartW;
    /** Panel position while dragging. */
    private int dragCurPX, dragCurPY;
    /** True once the mouse has actually moved. */
    private boolean dragMoved = false;
    /** Panel override snapshot at drag start (for undo). */
    private PersonalHudConfig.PanelOverride pendingDragSnapshot = null;

    /** Active snap guide coordinates (-1 = no line). */
    private int snapLineX = -1;
    private int snapLineY = -1;

    // ── Overlay drag state ────────────────────────────────────────────────────
    private HudConfig.PanelDef  dragOverlayDef = null;
    private HudConfig.ElementDef dragOverlayEl = null;
    private int overlayDragStartScreenX, overlayDragStartScreenY;
    private double overlayDragStartMX, overlayDragStartMY;
    private int overlayDragCurScreenX, overlayDragCurScreenY;
    /** Snapshot of the overlay offset at drag start (for undo). */
    private int[] overlayDragPreSnapshot = null;

    /** True until the first frame has rendered; clicks before that are
     *  ignored so a stray click from opening the editor does nothing. */
    private boolean firstFrame = true;

    /** Help overlay toggle. */
    private boolean showHelp = false;

    // ── Undo / redo stack ─────────────────────────────────────────────────────
    //
    // Covers panel-override changes (drag/resize, keyboard nudge, opacity
    // scroll, reset) and overlay-offset changes (drag, reset). Entries hold
    // full snapshots of the previous state; undo and redo swap entries
    // between the two stacks via inverseOf.

    private static final int MAX_UNDO = 64;

    private enum UndoKind { PANEL, OVERLAY }

    private record UndoEntry(
            UndoKind kind,
            String   panelId,       // always set
            String   elemId,        // overlay only
            PersonalHudConfig.PanelOverride panelSnap,   // PANEL: full snapshot, or null to delete the entry
            int[]    overlaySnap,   // OVERLAY: [dx, dy], or null to delete the entry
            String   verb
    ) {}

    private final Deque<UndoEntry> undoStack = new ArrayDeque<>();
    private final Deque<UndoEntry> redoStack = new ArrayDeque<>();

    /** Key most recently pushed with a "coalesced" push — lets us skip
     *  duplicate consecutive undo entries for the same nudge/opacity change. */
    private String coalesceKey = null;

    private float  gScale() { return PersonalHudConfig.getGlobalScale(); }
    /**
     * Virtual size is physical size divided by the HUD scale. Example: width 960 at scale 2 gives
     * 480.
     */
    private int    vw()     { return Math.round(this.width  / gScale()); }
    private int    vh()     { return Math.round(this.height / gScale()); }

    /** Flash message shown briefly at the bottom of the screen. */
    private String flashMessage = null;
    private long   flashExpiry  = 0L;

    public HudEditScreen() {
        super(Component.literal("HUD Layout Editor"));
        // All editing works on these copies; nothing reaches PersonalHudConfig until onClose.
        this.edits        = PersonalHudConfig.getMutableCopy();
        this.overlayEdits = PersonalHudConfig.getMutableOverlayCopy();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ── Undo helpers ──────────────────────────────────────────────────────────

    private void pushUndo(UndoEntry e) {
        // push adds at the head, so the head is always the most recent entry. Any new change makes
        // the redo history unreachable, so it is discarded.
        undoStack.push(e);
        redoStack.clear();
        while (undoStack.size() > MAX_UNDO) undoStack.removeLast();
    }

    /** Build the inverse entry describing how to restore the *current* state
     *  of the field that {@code e} would touch. Used for both undo→redo and
     *  redo→undo flips; a single undo pop swaps onto the redo stack and
     *  vice-versa. */
    private UndoEntry inverseOf(UndoEntry e) {
        // The returned entry holds the state as it is now, not what e holds. Undo and redo each
        // call this before applying e, so every flip leaves an exact way back on the opposite
        // stack.
        return switch (e.kind()) {
            case PANEL -> new UndoEntry(UndoKind.PANEL, e.panelId(),
                    null,
                    deepCopyOverride(edits.get(e.panelId())),
                    null, e.verb());
            case OVERLAY -> {
                Map<String, int[]> panel = overlayEdits.get(e.panelId());
                int[] cur = panel == null ? null : panel.get(e.elemId());
                yield new UndoEntry(UndoKind.OVERLAY, e.panelId(), e.elemId(),
                        null,
                        cur == null ? null : cur.clone(),
                        e.verb());
            }
        };
    }

    /** Apply a previously captured entry to the in-memory edits map. */
    private void applyEntry(UndoEntry e) {
        switch (e.kind()) {
            case PANEL -> {
                if (e.panelSnap() != null) {
                    edits.put(e.panelId(), e.panelSnap());
                } else {
                    edits.remove(e.panelId());
                }
            }
            case OVERLAY -> {
                // Creates the per-panel map even when removing, so an empty map can remain.
                var panel = overlayEdits.computeIfAbsent(e.panelId(), k -> new HashMap<>());
                if (e.overlaySnap() != null) {
                    panel.put(e.elemId(), e.overlaySnap());
                } else {
                    panel.remove(e.elemId());
                }
            }
        }
    }

    /** Push a panel-field change with no coalescing. Also resets the
     *  coalescing window so the next nudge/opacity change gets a fresh entry. */
    private void pushPanelUndo(String panelId, String verb) {
        coalesceKey = null;
        pushUndo(new UndoEntry(UndoKind.PANEL, panelId, null,
                deepCopyOverride(edits.get(panelId)), null, verb));
    }

    /** Push a panel-field change, but skip if {@code coalesceKey} matches
     *  the key we most recently pushed. */
    private void pushPanelUndoCoalesced(String panelId, String key, String verb) {
        // Arrow nudges use the key "nudge:<id>" and opacity scrolls use "opacity:<id>". Only the
        // first change in a run is recorded, so its snapshot is the state before the whole run.
        // The run ends when any non-coalesced push, undo or redo sets coalesceKey to null, or when
        // a change arrives with a different key.
        if (key.equals(coalesceKey)) return;
        pushUndo(new UndoEntry(UndoKind.PANEL, panelId, null,
                deepCopyOverride(edits.get(panelId)), null, verb));
        coalesceKey = key;
    }

    /** Push an overlay-offset change before mutating overlayEdits. */
    private void pushOverlayUndo(String panelId, String elemId, int[] snapshot) {
        coalesceKey = null;
        pushUndo(new UndoEntry(UndoKind.OVERLAY, panelId, elemId, null,
                snapshot != null ? snapshot.clone() : null, "overlay move"));
    }

    private void undo() {
        UndoEntry e = undoStack.poll();
        if (e == null) { showFlash("§7Nothing to undo"); return; }
        coalesceKey = null;
        // The inverse must be built before applyEntry runs, because it snapshots the current state
        // of the same field. Built afterwards, it would capture the restored state, and redo would
        // then do nothing.
        redoStack.push(inverseOf(e));
        applyEntry(e);
        String target = e.kind() == UndoKind.PANEL ? e.panelId() : e.elemId();
        showFlash("§aUndid " + e.verb() + " §7'" + target + "'"
                + (undoStack.isEmpty() ? "" : "  §8(" + undoStack.size() + " more)"));
    }

    private void redo() {
        UndoEntry e = redoStack.poll();
        if (e == null) { showFlash("§7Nothing to redo"); return; }
        coalesceKey = null;
        // Same ordering rule as undo: capture the current state into the undo stack first, then
        // apply the redo entry.
        undoStack.push(inverseOf(e));
        applyEntry(e);
        String target = e.kind() == UndoKind.PANEL ? e.panelId() : e.elemId();
        showFlash("§aRedid " + e.verb() + " §7'" + target + "'"
                + (redoStack.isEmpty() ? "" : "  §8(" + redoStack.size() + " more)"));
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0x55000000);
        g.drawCenteredString(font,
            "§eHUD Layout §7| drag to move · §bH§7 = help · §bZ§7 = undo · §cEsc§7 = save & exit",
            width / 2, 3, -1);

        // Scale mirrors the global HUD scale so the panel position seen in
        // the editor matches what the panel will look like during normal
        // play. Mouse coords arrive in physical pixels; convert to the
        // virtual coord space the panels render in.
        final float s = gScale();
        // Skips the pose push and pop when the scale is effectively 1.
        final boolean scaled = Math.abs(s - 1.0f) > 0.001f;
        final int vmx = Math.round(mx / s);
        final int vmy = Math.round(my / s);
        if (scaled) {
            g.pose().pushPose();
            g.pose().scale(s, s, 1.0f);
        }

        // ── Snap guide lines (active only while dragging) ──────────────────
        if (dragId != null && !resizing) {
            if (snapLineX >= 0) g.fill(snapLineX, 0,          snapLineX + 1, vh(), GUIDE_COLOR);
            if (snapLineY >= 0) g.fill(0,         snapLineY,  vw(),          snapLineY + 1,
                                       GUIDE_COLOR);
        }

        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();

        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < defs.size(); i++) {
            HudConfig.PanelDef def = defs.get(i);
            PanelRect r = computeRect(def);

            // A panel being resized keeps its computed position; only a body drag uses
            // dragCurPX/PY.
            final boolean dragging = isDragging(def) && !resizing;
            final int px = dragging ? dragCurPX : r.x;
            final int py = dragging ? dragCurPY : r.y;
            final int pw = r.w;
            final int ph = r.h;
            final boolean sel = isSelected(def);

            // Real HUD content beneath the edit overlay, drawn at the panel's
            // current (possibly mid-drag) position.
            HudClientHandler.renderPanelAt(g, mc, def,
                    effectiveConfig(def), previewRows(def), px, py, false,
                    (pid, el) -> editorOverlayRel(def, el, px, py));

            // Selection highlight (translucent fill) + border
            if (sel) g.fill(px, py, px + pw, py + ph, FILL_SEL);
            drawBorder(g, px, py, pw, ph, sel ? BORDER_SEL : BORDER_IDLE);

            // Resize handle (bottom-right corner)
            boolean hoverHandle = sel
                    && vmx >= px + pw - HANDLE_SIZE && vmx <= px + pw
                    && vmy >= py + ph - HANDLE_SIZE && vmy <= py + ph;
            g.fill(px + pw - HANDLE_SIZE, py + ph - HANDLE_SIZE, px + pw, py + ph,
                   hoverHandle ? BORDER_SEL : HANDLE_COLOR);

            // Panel label tag above the box
            String label = def.id + (def.title != null && !def.title.isEmpty()
                ? "  \"" + def.title + "\"" : "");
            // Clamped to 0 so a panel at the top of the screen still shows its label.
            int tagY = Math.max(0, py - font.lineHeight - 1);
            g.drawString(font, label, px + 1, tagY,
                         sel ? BORDER_SEL : 0xFFCFCFCF, true);

            // Info line under the panel (selected only): anchor + offset % + width
            if (sel) {
                PersonalHudConfig.PanelOverride ov =
                        edits.getOrDefault(def.id, new PersonalHudConfig.PanelOverride());
                String anchor = ov.anchor != null && !ov.anchor.isEmpty()
                        ? ov.anchor : def.config.anchor;
                float ox = ov.offsetX >= 0 ? ov.offsetX : def.config.offsetX;
                float oy = ov.offsetY >= 0 ? ov.offsetY : def.config.offsetY;
                String info = String.format("%s  offset(%.1f%%, %.1f%%)  w=%d",
                        anchor, ox * 100, oy * 100, pw);
                // Clamped so the info line stays on screen for panels at the bottom.
                int infoY = Math.min(vh() - font.lineHeight, py + ph + 1);
                g.drawString(font, info, px + 1, infoY, 0xFFCCCCCC, true);
            }

            // Overlay-element hotspots (small green boxes inside the panel)
            for (HudConfig.ElementDef el : def.elements) {
                if (!el.overlay) continue;
                boolean isDraggingThis = dragOverlayEl == el && dragOverlayDef == def;

                final int osx, osy;
                if (isDraggingThis) {
                    osx = overlayDragCurScreenX;
                    osy = overlayDragCurScreenY;
                } else {
                    int[] rel = resolveEditOverlayPos(def.id, el);
                    osx = px + rel[0];
                    osy = py + rel[1];
                }

                int ow = (el.imageWidth  > 0) ? el.imageWidth  : 20;
                int oh = (el.imageHeight > 0) ? el.imageHeight : 10;
                g.fill(osx, osy, osx + ow, osy + oh, isDraggingThis ? OVERLAY_FILL_S : OVERLAY_FILL);
                drawBorder(g, osx, osy, ow, oh, isDraggingThis ? OVERLAY_BORDER_S : OVERLAY_BORDER);

                g.drawString(font, el.id, osx + 2, osy + 1, 0xFFEEEEEE, true);

                // Live Δ(x, y) readout relative to base position so the user can
                // see exactly how much they've shifted the element.
                if (isDraggingThis) {
                    // The readout is measured from where the element sat when the drag began.
                    int[] base = resolveEditOverlayPosPersisted(def.id, el);
                    int ddx = osx - (px + base[0]);
                    int ddy = osy - (py + base[1]);
                    String delta = String.format("Δ(%+d, %+d)", ddx, ddy);
                    g.drawString(font, delta, osx + 2, osy + oh + 2,
                                 OVERLAY_BORDER_S, true);
                }
            }
        }

        // Drawing after this point is in physical pixels, so the flash and help are not scaled.
        if (scaled) g.pose().popPose();

        // ── Flash message ──────────────────────────────────────────────────
        if (flashMessage != null && System.currentTimeMillis() < flashExpiry) {
            int msgW = font.width(flashMessage);
            int msgX = (width - msgW) / 2;
            g.fill(msgX - 3, height - 14, msgX + msgW + 3, height - 2, 0xCC000000);
            g.drawString(font, flashMessage, msgX, height - 13, -1, false);
        } else {
            // Expired flashes are cleared here, in render, rather than by a timer.
            flashMessage = null;
        }

        // ── Help overlay (drawn last so it covers everything) ──────────────
        if (showHelp) renderHelpOverlay(g);

        // Cleared only after a full frame, which is what lets mouseClicked drop the opening click.
        firstFrame = false;
    }

    /** Centred panel listing every editor control. Toggled by H. */
    private void renderHelpOverlay(GuiGraphics g) {
        final String[][] lines = {
            {"Drag panel",         "move (snaps to edges/centers — hold Alt to disable)"},
            {"Drag corner",        "resize width"},
            {"Drag green box",     "move overlay element"},
            {"Right-click",        "reset panel / overlay element to server default"},
            {"Arrow keys",         "nudge 1 px (Shift = 5 px)"},
            {"Tab / Shift+Tab",    "cycle selection forward / backward"},
            {"Ctrl + scroll",      "background opacity of selected panel"},
            {"Z or Ctrl+Z",        "undo (multi-level)"},
            {"Y or Shift+Z",       "redo"},
            {"H",                  "toggle this help"},
            {"Esc",                "save & exit"},
        };
        int keyW = 0;
        for (String[] l : lines) keyW = Math.max(keyW, font.width(l[0]));
        int valW = 0;
        for (String[] l : lines) valW = Math.max(valW, font.width(l[1]));
        // Key column plus value column, a 12 px gap between them, and 8 px of margin on each side.
        int boxW = keyW + valW + 12 + 16;
        int lineH = font.lineHeight + 3;
        // Title at +5, a 5 px gap, then the rows, leaving a 4 px bottom margin. Example:
        // lineHeight 9 and 11 rows give lineH 12 and boxH 132+14+9 = 155.
        int boxH  = lines.length * lineH + 14 + font.lineHeight;
        int bx = (width - boxW) / 2, by = (height - boxH) / 2;

        g.fill(bx, by, bx + boxW, by + boxH, HELP_BG);
        drawBorder(g, bx, by, boxW, boxH, BORDER_IDLE);
        g.drawCenteredString(font, "§bHUD Layout Editor — Controls",
                bx + boxW / 2, by + 5, -1);

        int y = by + 5 + font.lineHeight + 5;
        for (String[] l : lines) {
            g.drawString(font, "§e" + l[0], bx + 8,               y, -1, false);
            g.drawString(font, "§7" + l[1], bx + 8 + keyW + 12,  y, -1, false);
            y += lineH;
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Returns true so the click is consumed rather than passed on.
        if (firstFrame) return true;  // ignore stray click that opened the editor
        // The click is consumed so closing help never selects or starts a drag.
        if (showHelp) {
            // Any click dismisses the help overlay without registering as a
            // panel selection / drag.
            showHelp = false;
            return true;
        }
        // Convert mouse coords (physical) into the virtual coord space panels
        // render in.
        final float scale = gScale();
        // From here on all coordinates are virtual; hit tests compare against computeRect, which
        // is in virtual space.
        mx /= scale; my /= scale;
        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();

        // Overlay hotspots take priority over panel bodies.
        for (int i = defs.size() - 1; i >= 0; i--) {
            HudConfig.PanelDef def = defs.get(i);
            PanelRect r = computeRect(def);
            boolean dragging = isDragging(def) && !resizing;
            int px = dragging ? dragCurPX : r.x;
            int py = dragging ? dragCurPY : r.y;

            for (HudConfig.ElementDef el : def.elements) {
                if (!el.overlay) continue;
                int[] resolved = resolveEditOverlayPos(def.id, el);
                int osx = px + resolved[0];
                int osy = py + resolved[1];
                // Fallback 20×10 must match the size drawn in render, or clicks and boxes would
                // not line up.
                int ow = (el.imageWidth  > 0) ? el.imageWidth  : 20;
                int oh = (el.imageHeight > 0) ? el.imageHeight : 10;
                // Bounds are inclusive on all sides, matching the panel test below.
                if (mx < osx || mx > osx + ow || my < osy || my > osy + oh) continue;

                // Right-click → revert to server defaults (removes the entire
                // offset entry for this element).
                if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                    Map<String, int[]> panelOffsets = overlayEdits.get(def.id);
                    int[] current = (panelOffsets != null) ? panelOffsets.get(el.id) : null;
                    if (current == null) {
                        showFlash("§7'" + el.id + "' is already at the server default");
                        return true;
                    }
                    // Undo is pushed before the removal. panelOffsets is non-null here because
                    // current came from it.
                    pushOverlayUndo(def.id, el.id, current);
                    panelOffsets.remove(el.id);
                    showFlash("§cReset §7overlay '" + el.id
                              + "' §7to server default  §b[Z to undo]");
                    return true;
                }

                dragOverlayDef = def;
                dragOverlayEl  = el;
                overlayDragStartMX      = mx;
                overlayDragStartMY      = my;
                overlayDragStartScreenX = osx;
                overlayDragStartScreenY = osy;
                overlayDragCurScreenX   = osx;
                overlayDragCurScreenY   = osy;

                // Snapshot for undo — capture the existing offset (or null
                // for elements without an override yet).
                Map<String, int[]> panelOffsets = overlayEdits.get(def.id);
                int[] current = (panelOffsets != null) ? panelOffsets.get(el.id) : null;
                overlayDragPreSnapshot = current != null ? current.clone() : null;
                selectedId = def.id;
                return true;
            }
        }

        // Hit-test panels top-down (last drawn first)
        for (int i = defs.size() - 1; i >= 0; i--) {
            HudConfig.PanelDef def = defs.get(i);
            PanelRect r = computeRect(def);
            if (mx < r.x || mx > r.x + r.w || my < r.y || my > r.y + r.h) continue;

            selectedId = def.id;

            // Right-click → revert this panel to server default
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                if (edits.get(def.id) == null) {
                    showFlash("§7'" + def.id + "' is already at the server default");
                    return true;
                }
                pushPanelUndo(def.id, "reset of");
                edits.remove(def.id);
                showFlash("§cReset §7'" + def.id + "' §7to server default  §b[Z to undo]");
                return true;
            }

            // Only the lower bounds are checked because the point is already inside the rect.
            // Unlike the hover highlight, the panel does not need to be selected first.
            boolean inHandle = mx >= r.x + r.w - HANDLE_SIZE
                            && my >= r.y + r.h - HANDLE_SIZE;
            dragId           = def.id;
            resizing         = inHandle;
            dragMoved        = false;
            // Snapshot at mouse-down so one undo restores the pre-drag state. It is null when the
            // panel has no override, so undo then deletes the entry.
            pendingDragSnapshot = deepCopyOverride(edits.get(def.id));
            dragStartMX      = mx;
            dragStartMY      = my;
            dragStartPX      = r.x;
            dragStartPY      = r.y;
            dragStartW       = r.w;
            dragCurPX        = r.x;
            dragCurPY        = r.y;
            snapLineX = snapLineY = -1;
            return true;
        }

        // Click on empty space → deselect.
        selectedId = null;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mx /= gScale(); my /= gScale();
        if (dragOverlayEl != null) {
            int newSX = overlayDragStartScreenX + (int) (mx - overlayDragStartMX);
            int newSY = overlayDragStartScreenY + (int) (my - overlayDragStartMY);
            overlayDragCurScreenX = Math.max(0, Math.min(vw() - 1, newSX));
            overlayDragCurScreenY = Math.max(0, Math.min(vh() - 1, newSY));
            return true;
        }
        if (dragId == null) return false;

        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
        HudConfig.PanelDef def = findPanel(defs, dragId);
        if (def == null) return false;

        if (resizing) {
            // Width never goes below 30. Once it differs from the start width, dragMoved stays
            // true, and the width is written live into edits so computeRect and the preview follow
            // the handle.
            int newW = Math.max(30, dragStartW + (int) (mx - dragStartMX));
            if (newW != dragStartW) dragMoved = true;
            if (dragMoved) {
                PersonalHudConfig.PanelOverride ov = edits.computeIfAbsent(
                    def.id, k -> new PersonalHudConfig.PanelOverride());
                ov.width = newW;
            }
            return true;
        }

        // Move: compute candidate position then apply snapping
        Map<String, List<HudValuesPayload.RenderRow>> rows =
                HudClientHandler.getCurrentRows();
        PanelRect r = computeRect(def);
        // Clamped so the whole panel stays inside the virtual screen. If the panel is wider or
        // taller than the screen, min goes negative and max pins it to 0.
        int rawX = (int) Math.max(0, Math.min(vw() - r.w, dragStartPX + (mx - dragStartMX)));
        int rawY = (int) Math.max(0, Math.min(vh() - r.h, dragStartPY + (my - dragStartMY)));

        int[] snapped = applySnapping(rawX, rawY, r.w, r.h, defs, rows);
        dragCurPX = snapped[0];
        dragCurPY = snapped[1];
        if (dragCurPX != dragStartPX || dragCurPY != dragStartPY) dragMoved = true;
        return true;
    }

    /**
     * Snap the proposed panel (rawX, rawY, w, h) to nearby guides:
     * screen edges + centre, plus the edges of every other panel.
     * Sets snapLineX / snapLineY for rendering.
     */
    private int[] applySnapping(int rawX, int rawY, int pw, int ph,
                                 List<HudConfig.PanelDef> defs,
                                 Map<String, List<HudValuesPayload.RenderRow>> rows) {
        snapLineX = -1; snapLineY = -1;
        // With Alt held, the guides are cleared and the raw position is used unchanged.
        if (isAltDown()) return new int[]{rawX, rawY};

        // Guide positions on each axis; the proposed rect's left edge, centre
        // and right edge (top, centre, bottom for Y) are each matched against them.
        var xTargets = new ArrayList<Integer>();
        var yTargets = new ArrayList<Integer>();

        // Virtual coord extents (so guides render in the same spot the panel
        // renderer will place the panel).
        final int VW = vw(), VH = vh();
        xTargets.add(0);
        xTargets.add(VW);
        xTargets.add(VW / 2);
        yTargets.add(0);
        yTargets.add(VH);
        yTargets.add(VH / 2);

        for (int i = 0; i < defs.size(); i++) {
            HudConfig.PanelDef other = defs.get(i);
            // Skips the dragged panel so it never snaps to its own edges.
            if (isDragging(other)) continue;
            PanelRect or = computeRect(other);
            xTargets.add(or.x);
            xTargets.add(or.x + or.w);
            yTargets.add(or.y);
            yTargets.add(or.y + or.h);
        }

        // For each target and each (left/centre/right) edge of our proposed rect,
        // if |edge - target| <= SNAP_DIST, snap and record which target we hit.
        int bestX = rawX, bestXDist = SNAP_DIST + 1, bestXLine = -1;
        int bestY = rawY, bestYDist = SNAP_DIST + 1, bestYLine = -1;

        for (int t : xTargets) {
            int d = Math.abs(rawX - t);
            if (d < bestXDist) { bestXDist = d; bestX = t; bestXLine = t; }
            d = Math.abs((rawX + pw) - t);
            if (d < bestXDist) { bestXDist = d; bestX = t - pw; bestXLine = t; }
            // Centre uses integer half width, so an odd width snaps its centre half a pixel to the
            // left.
            d = Math.abs((rawX + pw / 2) - t);
            if (d < bestXDist) { bestXDist = d; bestX = t - pw / 2; bestXLine = t; }
        }
        for (int t : yTargets) {
            int d = Math.abs(rawY - t);
            if (d < bestYDist) { bestYDist = d; bestY = t; bestYLine = t; }
            d = Math.abs((rawY + ph) - t);
            if (d < bestYDist) { bestYDist = d; bestY = t - ph; bestYLine = t; }
            d = Math.abs((rawY + ph / 2) - t);
            if (d < bestYDist) { bestYDist = d; bestY = t - ph / 2; bestYLine = t; }
        }

        int outX = rawX, outY = rawY;
        if (bestXDist <= SNAP_DIST) {
            // The snapped position is clamped again because a centre or far-edge match can push
            // the rect off screen.
            outX = Math.max(0, Math.min(VW - pw, bestX));
            // A guide at VW would be filled from VW to VW+1, just outside the screen, so it is
            // pulled in to VW-1 to stay visible.
            snapLineX = Math.min(bestXLine, VW - 1);
        }
        if (bestYDist <= SNAP_DIST) {
            outY = Math.max(0, Math.min(VH - ph, bestY));
            snapLineY = Math.min(bestYLine, VH - 1);
        }
        return new int[]{ outX, outY };
    }

    /** True while either Alt key is held — disables snapping for free placement. */
    private static boolean isAltDown() {
        long win = Minecraft.getInstance().getWindow().getWindow();
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Finish overlay drag → persist offset (relative to base overlayX/overlayY).
        if (dragOverlayEl != null) {
            // An overlay click without movement persists nothing and pushes no undo entry.
            boolean moved = overlayDragCurScreenX != overlayDragStartScreenX
                         || overlayDragCurScreenY != overlayDragStartScreenY;

            // Only persist if the parent panel is still part of the live
            // layout; otherwise the drag is dropped.
            List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
            // The drag is only kept if this PanelDef is still in the current panel list.
            boolean parentStillLive = defs.contains(dragOverlayDef);

            if (moved && parentStillLive) {
                // Convert the live overlay drag coordinates back to
                // panel-relative offsets, using the panel's CURRENT live
                // position (mid-drag if applicable).
                PanelRect pr = computeRect(dragOverlayDef);
                boolean parentDragging = isDragging(dragOverlayDef) && !resizing;
                int panelX = parentDragging ? dragCurPX : pr.x;
                int panelY = parentDragging ? dragCurPY : pr.y;

                int newRelX = overlayDragCurScreenX - panelX;
                int newRelY = overlayDragCurScreenY - panelY;

                // The stored value is added to el.overlayX/overlayY when
                // resolving, so we store (new relative - base).
                int newDX = newRelX - dragOverlayEl.overlayX;
                int newDY = newRelY - dragOverlayEl.overlayY;

                // The undo entry holds the offset from before the drag began; overlayEdits was not
                // touched while dragging.
                pushOverlayUndo(dragOverlayDef.id, dragOverlayEl.id, overlayDragPreSnapshot);
                overlayEdits
                        .computeIfAbsent(dragOverlayDef.id, k -> new HashMap<>())
                        .put(dragOverlayEl.id, new int[]{ newDX, newDY });
            }
            dragOverlayDef          = null;
            dragOverlayEl           = null;
            overlayDragPreSnapshot  = null;
            return true;
        }

        if (dragId == null) return false;
        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
        HudConfig.PanelDef def = findPanel(defs, dragId);
        // If the panel vanished mid-drag, drag state is cleared and no undo entry is pushed.
        if (def == null) { dragId = null; resizing = false; dragMoved = false;
                           pendingDragSnapshot = null;
                           snapLineX = snapLineY = -1; return true; }

        // A click without movement only selects the panel, so it pushes no undo entry.
        if (!dragMoved) {
            dragId = null; resizing = false; dragMoved = false;
            pendingDragSnapshot = null;
            snapLineX = snapLineY = -1; return true;
        }

        PanelRect r = computeRect(def);

        // Push exactly one undo entry per drag so a single Ctrl+Z reverts
        // the whole move or resize.
        coalesceKey = null;
        // Uses the snapshot taken at mouse-down, not edits, because a resize has already written
        // the new width into edits during the drag.
        pushUndo(new UndoEntry(UndoKind.PANEL, def.id, null,
                pendingDragSnapshot, null, resizing ? "resize of" : "move of"));

        // A resize needs no conversion here: mouseDragged already wrote ov.width on every drag
        // event. A move only touches edits at release.
        if (!resizing) {
            int finalX = dragCurPX;
            int finalY = dragCurPY;
            int pw = r.w;
            int ph = r.h;
            final int sw = vw();
            final int sh = vh();
            // Baseline: Top or Bottom depending on which half of the screen
            // the panel centre sits in. Horizontal: Left or Right similarly.
            boolean onRight  = (finalX + pw / 2.0f) > sw / 2.0f;
            boolean onBottom = (finalY + ph / 2.0f) > sh / 2.0f;
            String newAnchor = (onBottom ? "BOTTOM" : "TOP")
                    + "_" + (onRight ? "RIGHT" : "LEFT");

            // Offsets are stored as a fraction of the screen width / height,
            // measured from the anchored edges.
            float newOX = onRight  ? (float) (sw - finalX - pw) / sw : (float) finalX / sw;
            float newOY = onBottom ? (float) (sh - finalY - ph) / sh : (float) finalY / sh;

            PersonalHudConfig.PanelOverride ov = edits.computeIfAbsent(
                def.id, k -> new PersonalHudConfig.PanelOverride());
            ov.anchor  = newAnchor;
            // Negative offsets are read as "unset" by effectiveConfig and by the info line, so
            // clamping to zero keeps a panel at the edge from falling back to the server offset.
            // roundFrac keeps four decimals.
            ov.offsetX = Math.max(0.0f, roundFrac(newOX));
            ov.offsetY = Math.max(0.0f, roundFrac(newOY));
        }

        dragId = null; resizing = false; dragMoved = false;
        pendingDragSnapshot = null;
        snapLineX = snapLineY = -1;
        return true;
    }

    // ── Mouse wheel: Ctrl + scroll adjusts selected panel opacity ────────────

    @Override
    public boolean mouseScrolled(double mx, double my, double hscroll, double vscroll) {
        // Scrolls without a selection or without Ctrl are passed on unchanged.
        if (selectedId == null) return super.mouseScrolled(mx, my, hscroll, vscroll);

        long win = Minecraft.getInstance().getWindow().getWindow();
        boolean ctrl = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_CONTROL)  == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        if (!ctrl) return super.mouseScrolled(mx, my, hscroll, vscroll);

        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();
        HudConfig.PanelDef def = findPanel(defs, selectedId);
        if (def == null) return true;

        // Coalesce a continuous opacity scroll into a single undo entry.
        pushPanelUndoCoalesced(def.id, "opacity:" + def.id, "opacity change of");

        PersonalHudConfig.PanelOverride ov = edits.computeIfAbsent(
                def.id, k -> new PersonalHudConfig.PanelOverride());
        // A negative opacity in the override means unset, so the first scroll starts from the
        // server value.
        float current = ov.backgroundOpacity >= 0 ? ov.backgroundOpacity : def.config.backgroundOpacity;
        // Each wheel notch is 5 %, clamped to 0–1. Example: 0.50 plus one notch up gives 0.55.
        ov.backgroundOpacity = Math.max(0.0f, Math.min(1.0f, current + (float) (vscroll * 0.05)));
        showFlash(String.format("§bOpacity §7%.0f%%", ov.backgroundOpacity * 100));
        return true;
    }

    // ── Keyboard ──────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        List<HudConfig.PanelDef> defs = HudClientHandler.getPanelDefs();

        // Z (with or without Ctrl) = undo, Shift+Z or Y = redo.
        if (keyCode == GLFW.GLFW_KEY_Z) {
            // Z undoes with or without Ctrl; only Shift changes it to redo.
            if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) redo(); else undo();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Y) { redo(); return true; }

        // H = toggle in-screen help.
        if (keyCode == GLFW.GLFW_KEY_H) {
            showHelp = !showHelp;
            return true;
        }

        // Tab / Shift+Tab → cycle selection across panels in layout order.
        if (keyCode == GLFW.GLFW_KEY_TAB && !defs.isEmpty()) {
            boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
            int dir = shift ? -1 : 1;
            int cur = indexOfPanel(defs, selectedId);
            // With no selection, Tab counts on from -1 and Shift+Tab back from 0.
            if (cur < 0 && shift) cur = 0;
            // The double modulo wraps negatives into 0..n-1. With no selection, Tab gives index 0,
            // and Shift+Tab gives (-1 % n + n) % n, which is the last panel, n-1.
            int next = ((cur + dir) % defs.size() + defs.size()) % defs.size();
            selectedId = defs.get(next).id;
            showFlash("§7Selected: §e" + selectedId);
            return true;
        }

        // Arrow keys → nudge selected panel by 1 px (Shift = 5 px).
        boolean up    = keyCode == GLFW.GLFW_KEY_UP;
        boolean down  = keyCode == GLFW.GLFW_KEY_DOWN;
        boolean left  = keyCode == GLFW.GLFW_KEY_LEFT;
        boolean right = keyCode == GLFW.GLFW_KEY_RIGHT;
        if (up || down || left || right) {
            HudConfig.PanelDef def = findPanel(defs, selectedId);
            // With no selected panel, arrow keys go to the default screen handling.
            if (def == null) return super.keyPressed(keyCode, scanCode, modifiers);

            int dist = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? 5 : 1;
            int ddx = left ? -dist : (right ? dist : 0);
            int ddy = up   ? -dist : (down  ? dist : 0);

            PanelRect r = computeRect(def);
            final int sw = vw(), sh = vh();
            int newX = Math.max(0, Math.min(sw - r.w, r.x + ddx));
            int newY = Math.max(0, Math.min(sh - r.h, r.y + ddy));
            // At a screen edge the nudge changes nothing, so no undo entry is pushed.
            if (newX == r.x && newY == r.y) return true;

            // Coalesce a held arrow key into one undo entry per panel.
            pushPanelUndoCoalesced(def.id, "nudge:" + def.id, "nudge of");

            // Same anchor and offset derivation as a drag release, measured from the panel centre.
            boolean onRight  = newX + r.w / 2.0f > sw / 2.0f;
            boolean onBottom = newY + r.h / 2.0f > sh / 2.0f;
            String newAnchor = (onBottom ? "BOTTOM" : "TOP")
                    + "_" + (onRight ? "RIGHT" : "LEFT");
            float newOX = onRight  ? (float) (sw - newX - r.w) / sw : (float) newX / sw;
            float newOY = onBottom ? (float) (sh - newY - r.h) / sh : (float) newY / sh;

            PersonalHudConfig.PanelOverride ov = edits.computeIfAbsent(
                    def.id, k -> new PersonalHudConfig.PanelOverride());
            ov.anchor  = newAnchor;
            ov.offsetX = Math.max(0.0f, roundFrac(newOX));
            ov.offsetY = Math.max(0.0f, roundFrac(newOY));
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // The only place edits are saved; every change made in the editor is written here on
        // close.
        PersonalHudConfig.saveAllPersonal(edits, overlayEdits);
        super.onClose();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static int indexOfPanel(List<HudConfig.PanelDef> defs, String id) {
        if (id == null) return -1;
        for (int i = 0; i < defs.size(); i++) if (id.equals(defs.get(i).id)) return i;
        return -1;
    }

    private boolean isDragging(HudConfig.PanelDef def) {
        return dragId != null && dragId.equals(def.id);
    }

    private boolean isSelected(HudConfig.PanelDef def) {
        return selectedId != null && selectedId.equals(def.id);
    }

    private static HudConfig.PanelDef findPanel(List<HudConfig.PanelDef> defs, String id) {
        if (id == null) return null;
        for (HudConfig.PanelDef d : defs) if (id.equals(d.id)) return d;
        return null;
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x,         y,         x + w, y + 1,     color); // top
        g.fill(x,         y + h - 1, x + w, y + h,     color); // bottom
        g.fill(x,         y,         x + 1, y + h,     color); // left
        g.fill(x + w - 1, y,         x + w, y + h,     color); // right
    }

    private void showFlash(String message) {
        flashMessage = message;
        // Flash messages stay for 3000 ms.
        flashExpiry  = System.currentTimeMillis() + 3000;
    }

    // ── Overlay offset helpers ────────────────────────────────────────────────

    /**
     * Overlay element coordinates relative to the given panel origin, as
     * passed to {@link HudClientHandler#renderPanelAt} so the preview render
     * and click hit-tests line up.
     *
     * Uses the live drag position when the element is currently being moved
     * so the preview doesn't snap back between drag events.
     */
    private int[] editorOverlayRel(HudConfig.PanelDef def, HudConfig.ElementDef el,
                                   int panelX, int panelY) {
        // While this element is dragged, the preview uses the live screen position so it does not
        // jump back to the stored offset between events.
        if (dragOverlayEl == el && dragOverlayDef == def) {
            return new int[]{
                overlayDragCurScreenX - panelX,
                overlayDragCurScreenY - panelY
            };
        }
        return resolveEditOverlayPos(def.id, el);
    }

    /**
     * Top-left X/Y of an overlay element *relative to the panel's top-left
     * corner*: the element's base overlayX/overlayY plus any edited offset.
     * All overlay hotspots are drawn and hit-tested relative to the panel
     * origin so they track the panel during both move and resize.
     */
    private int[] resolveEditOverlayPos(String panelId, HudConfig.ElementDef el) {
        Map<String, int[]> panel = overlayEdits.get(panelId);
        if (panel == null) return new int[]{ el.overlayX, el.overlayY };
        int[] off = panel.get(el.id);
        if (off == null) return new int[]{ el.overlayX, el.overlayY };
        return new int[]{ el.overlayX + off[0], el.overlayY + off[1] };
    }

    /** Snapshot-aware variant used while dragging the element itself. */
    private int[] resolveEditOverlayPosPersisted(String panelId, HudConfig.ElementDef el) {
        // Matches the panel by id but the element by identity, and returns the position from
        // before the drag began rather than the live one.
        if (dragOverlayEl == el && dragOverlayDef != null
                && dragOverlayDef.id.equals(panelId)) {
            if (overlayDragPreSnapshot == null) return new int[]{ el.overlayX, el.overlayY };
            return new int[]{ el.overlayX + overlayDragPreSnapshot[0],
                              el.overlayY + overlayDragPreSnapshot[1] };
        }
        return resolveEditOverlayPos(panelId, el);
    }

    private PanelRect computeRect(HudConfig.PanelDef def) {
        HudConfig.PanelConfig cfg = effectiveConfig(def);
        List<HudValuesPayload.RenderRow> rows = previewRows(def);
        int ph = HudClientHandler.computePanelHeight(def, cfg, rows);
        int px = HudClientHandler.resolvePanelX(cfg, vw(), cfg.width);
        int py = HudClientHandler.resolvePanelY(cfg, vh(), ph);
        return new PanelRect(px, py, cfg.width, ph);
    }

    /**
     * Builds a fresh config each call, so def.config is never mutated. Only anchor, offsets, width
     * and opacity can be overridden. An empty anchor, negative offset or opacity, or width ≤ 0
     * falls back to the server value.
     */
    private HudConfig.PanelConfig effectiveConfig(HudConfig.PanelDef def) {
        PersonalHudConfig.PanelOverride ov = edits.get(def.id);
        HudConfig.PanelConfig base = def.config;
        HudConfig.PanelConfig c    = new HudConfig.PanelConfig();
        c.anchor            = (ov != null && ov.anchor != null && !ov.anchor.isEmpty()) ? ov.anchor : base.anchor;
        c.offsetX           = (ov != null && ov.offsetX >= 0)         ? ov.offsetX           : base.offsetX;
        c.offsetY           = (ov != null && ov.offsetY >= 0)         ? ov.offsetY           : base.offsetY;
        c.width             = (ov != null && ov.width > 0)            ? ov.width             : base.width;
        c.backgroundColor   = base.backgroundColor;
        c.backgroundOpacity = (ov != null && ov.backgroundOpacity >= 0) ? ov.backgroundOpacity : base.backgroundOpacity;
        c.textColor         = base.textColor;
        c.lineSpacing       = base.lineSpacing;
        c.padding           = base.padding;
        c.style             = base.style;
        c.showAboveChat     = base.showAboveChat;
        c.scaleLongLines    = base.scaleLongLines;
        c.minFontScale      = base.minFontScale;
        c.linkColor         = base.linkColor;
        c.capturesMouse     = base.capturesMouse;
        return c;
    }

    private List<HudValuesPayload.RenderRow> previewRows(HudConfig.PanelDef def) {
        List<HudValuesPayload.RenderRow> live =
            HudClientHandler.getCurrentRows().get(def.id);
        // An empty live list is treated like no rows, so the panel gets placeholders and keeps a
        // visible height.
        if (live != null && !live.isEmpty()) return live;

        // Placeholder rows per element so panels without live rows still
        // show a preview in the editor. Text rows show the element's
        // template, label or id so the user can tell rows apart.
        List<HudValuesPayload.RenderRow> out = new ArrayList<>(def.elements.size());
        for (HudConfig.ElementDef el : def.elements) {
            if ("image".equals(el.type)) {
                out.add(HudValuesPayload.RenderRow.image(el.resource,
                        el.imageWidth, el.imageHeight));
                continue;
            }
            String preview = (el.template != null && !el.template.isEmpty())
                    ? el.template
                    : (el.label != null && !el.label.isEmpty() ? el.label : el.id);
            out.add(HudValuesPayload.RenderRow.text(preview));
        }
        return out;
    }

    /**
     * Copies only the five overridable fields. The undo stack therefore never shares an override
     * object with edits, so later mutations of edits cannot change stored snapshots.
     */
    private static PersonalHudConfig.PanelOverride deepCopyOverride(
            PersonalHudConfig.PanelOverride src) {
        if (src == null) return null;
        PersonalHudConfig.PanelOverride dst = new PersonalHudConfig.PanelOverride();
        dst.anchor            = src.anchor;
        dst.offsetX           = src.offsetX;
        dst.offsetY           = src.offsetY;
        dst.width             = src.width;
        dst.backgroundOpacity = src.backgroundOpacity;
        return dst;
    }

    private static float roundFrac(float v) {
        // Rounds to four decimals. Example: 0.16666667 becomes 0.1667.
        return Math.round(v * 10000f) / 10000f;
    }

    // ── Inner types ───────────────────────────────────────────────────────────

    private record PanelRect(int x, int y, int w, int h) {}
}
