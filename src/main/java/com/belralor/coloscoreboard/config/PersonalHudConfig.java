package com.belralor.coloscoreboard.config;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Client-local personal HUD layout store.
 *
 * <p>Persisted at {@code config/coloscoreboard/personal_hud.json}.
 * Layered on top of the server definition: each personal value, when set,
 * replaces the corresponding server default.
 */
public final class PersonalHudConfig {

    private PersonalHudConfig() {}

    // ── Public panel override ─────────────────────────────────────────────

    /**
     * Panel-level personal overrides.
     * Any field set to its sentinel value (null for Strings, negative for floats,
     * {@code <= 0} for ints) means "use the server value."
     */
    public static final class PanelOverride {
        /**
         * Dock anchor override; {@code null} or empty = server value.
         */
        public String anchor = null;

        /**
         * Offset X override — negative = server value.
         */
        public float offsetX = -1f;

        /**
         * Offset Y override — negative = server value.
         */
        public float offsetY = -1f;

        /**
         * Width override — {@code <= 0} = server value.
         */
        public int width = -1;

        /**
         * Background opacity override — negative = server value.
         */
        public float backgroundOpacity = -1f;
    }

    // ── JSON root object ──────────────────────────────────────────────────

    /**
     * Root JSON object.
     */
    public static final class Data {
        /* ── Global ── */
        /**
         * Global personal scale multiplier.
         */
        public float globalScale = 1.0f;

        /* ── Visibility ── */
        /**
         * panelId → set of element IDs the user explicitly hid.
         */
        public Map<String, Set<String>> hiddenElements = new HashMap<>();
        /**
         * panelId → set of element IDs the user explicitly showed (overrides {@code defaultHidden}).
         */
        public Map<String, Set<String>> shownElements = new HashMap<>();

        /* ── Panel layout overrides ── */
        /**
         * panelId → panel-level anchor/offset/width/opacity override.
         */
        public Map<String, PanelOverride> panels = new HashMap<>();

        /* ── Letterbox overlay offsets + ordering ── */
        /**
         * panelId → (elementId → [deltaX, deltaY]).
         * Absolute screen position = {@code ElementDef.overlayX/Y} (server) + delta.
         */
        public Map<String, Map<String, int[]>> overlayOffsets = new HashMap<>();

        /**
         * panelId → ordered list of element IDs.
         * Empty / missing key = no personal order.
         */
        public Map<String, List<String>> elementOrder = new HashMap<>();
    }

    // ── State ────────────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used only to read the legacy flat file layout.
     */
    private static final Type MAP_TYPE =
            new TypeToken<Map<String, PanelOverride>>() { }.getType();

    /**
     * Every mutator builds a fresh Data and assigns it here in one step; the published instance is
     * never edited in place. Readers that take one local copy of this field therefore see a
     * consistent snapshot.
     */
    private static volatile Data data = new Data();

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Loads the config from disk. A missing file is skipped; a non-object root resets
     * to defaults; read or parse failures are logged and leave the current state.
     */
    public static void load() {
        Path path = configPath();
        if (!Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path)) {
            JsonElement root = JsonParser.parseReader(r);
            // A non-object root resets memory to defaults but does not write the file.
            if (!root.isJsonObject()) { data = new Data(); return; }
            JsonObject obj = root.getAsJsonObject();

            Data loaded;
            // A file is treated as the structured format only if one of these three keys is
            // present. Any other object is read as the legacy flat panelId-to-override map.
            if (obj.has("panels") || obj.has("globalScale") || obj.has("hiddenElements")) {
                // Current structured format
                loaded = GSON.fromJson(obj, Data.class);
            } else {
                // Legacy flat {panelId: PanelOverride} format, migrated in memory
                Map<String, PanelOverride> panels = GSON.fromJson(obj, MAP_TYPE);
                // The migration happens in memory only. The file keeps its legacy shape until the
                // next flush rewrites it.
                loaded = new Data();
                if (panels != null) loaded.panels = new HashMap<>(panels);
                ColoScoreboardMod.LOGGER.info(
                        "[{}] Migrated personal_hud.json from legacy flat format.",
                        "coloscoreboard");
            }

            // Map fields can deserialize as null, for example from an explicit JSON null.
            // normalize restores empty maps and clamps the scale, so later code can dereference
            // them without checks.
            data = normalize(loaded != null ? loaded : new Data());
            ColoScoreboardMod.LOGGER.info(
                    "[{}] Personal HUD config loaded: scale={}x, {} panel override(s), {} panel(s) with hidden elements.",
                    "coloscoreboard", data.globalScale,
                    data.panels.size(), data.hiddenElements.size());
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.warn("[{}] Failed to load personal_hud.json: {}",
                    "coloscoreboard", e.getMessage());
        }
    }

    /**
     * Replace root {@code panels} map with {@code overrides} and flush.
     */
    public static void savePanelOverrides(Map<String, PanelOverride> overrides) {
        // Read the volatile field once so every copied part comes from the same snapshot.
        Data current = data;
        Data next = new Data();
        next.globalScale     = current.globalScale;
        // Deep copies keep the new Data from sharing mutable sets, lists or arrays with the
        // instance readers may still hold.
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        next.overlayOffsets = deepCopyOverlayOffsets(current.overlayOffsets);
        next.elementOrder    = deepCopyOrder(current.elementOrder);
        // Only keep override entries that differ from all-server sentinel values.
        for (Map.Entry<String, PanelOverride> e : overrides.entrySet()) {
            // An override is kept only if at least one field is off its sentinel. Offsets and
            // opacity count as set at 0, but width only counts above 0. The PanelOverride objects
            // are stored as passed, not copied.
            PanelOverride ov = e.getValue();
            if (ov.offsetX >= 0f || ov.offsetY >= 0f || ov.width > 0
                    || (ov.anchor != null && !ov.anchor.isEmpty())
                    || ov.backgroundOpacity >= 0f) {
                next.panels.put(e.getKey(), ov);
            }
        }
        data = next; flush();
        ColoScoreboardMod.LOGGER.info("[{}] Saved personal panel overrides for {} panel(s).",
                "coloscoreboard", next.panels.size());
    }

    /**
     * Persist one full personal layout snapshot (panels + overlay offsets) and flush.
     */
    public static void saveAllPersonal(
            Map<String, PanelOverride> panelOverrides,
            Map<String, Map<String, int[]>> overlayOffsets) {
        Data current = data;
        Data next = new Data();
        next.globalScale     = current.globalScale;
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        // Panels and overlay offsets are not carried over from the current state. Both are
        // replaced entirely by the arguments.
        next.elementOrder    = deepCopyOrder(current.elementOrder);

        // Panels
        for (Map.Entry<String, PanelOverride> e : panelOverrides.entrySet()) {
            PanelOverride ov = e.getValue();
            if (ov.offsetX >= 0f || ov.offsetY >= 0f || ov.width > 0
                    || (ov.anchor != null && !ov.anchor.isEmpty())
                    || ov.backgroundOpacity >= 0f) {
                next.panels.put(e.getKey(), ov);
            }
        }

        // Overlay offsets — strip zero deltas
        for (Map.Entry<String, Map<String, int[]>> pe : overlayOffsets.entrySet()) {
            Map<String, int[]> inner = new HashMap<>();
            for (Map.Entry<String, int[]> ie : pe.getValue().entrySet()) {
                int[] v = ie.getValue();
                // Null and zero deltas are dropped because they resolve to the server position
                // anyway. Kept arrays are cloned so the caller can keep editing its own.
                if (v != null && (v[0] != 0 || v[1] != 0)) {
                    inner.put(ie.getKey(), v.clone());
                }
            }
            // Panels left with no non-zero deltas get no entry at all.
            if (!inner.isEmpty()) next.overlayOffsets.put(pe.getKey(), inner);
        }

        data = next; flush();
        ColoScoreboardMod.LOGGER.info(
                "[{}] Saved personal layout: {} panel override(s), {} panel(s) with overlay offsets.",
                "coloscoreboard", next.panels.size(), next.overlayOffsets.size());
    }

    /**
     * Legacy alias for {@link #savePanelOverrides(Map)}.
     * @deprecated Use {@link #savePanelOverrides} or {@link #saveAllPersonal}.
     */
    @Deprecated
    public static void save(Map<String, PanelOverride> overrides) {
        savePanelOverrides(overrides);
    }

    /**
     * Update the global personal scale and flush to disk.
     *
     * @param scale clamped to {@code [0.25, 2.0]}
     */
    public static void setGlobalScale(float scale) {
        setGlobalScale(scale, true);
    }

    /**
     * Update the in-memory scale; optionally flush (skip flush during repeated updates,
     * then call {@link #flushNow()} once at the end).
     */
    public static void setGlobalScale(float scale, boolean flushToDisk) {
        Data current = data;
        Data next = new Data();
        // Same [0.25, 2.0] clamp as on load: 2.5 is stored as 2.0.
        next.globalScale     = Math.max(0.25f, Math.min(2.0f, scale));
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        // A shallow map copy is enough here because no PanelOverride is modified along this path.
        next.panels          = new HashMap<>(current.panels);
        next.overlayOffsets = deepCopyOverlayOffsets(current.overlayOffsets);
        next.elementOrder    = deepCopyOrder(current.elementOrder);
        data = next;
        // With flushToDisk false the change lives only in memory until flushNow or another saving
        // call writes the whole state.
        if (flushToDisk) flush();
    }

    /** Flush current in-memory state to disk. */
    public static void flushNow() { flush(); }

    // ── Element visibility ────────────────────────────────────────────────

    /**
     * Hides or shows an element in the personal layout and flushes.
     *
     * <ul>
     *   <li>{@code hidden=true}: inserted into {@code hiddenElements}; any
     *       {@code shownElements} entry for it is cleared.</li>
     *   <li>{@code hidden=false}: inserted into {@code shownElements}; any
     *       {@code hiddenElements} entry for it is cleared.</li>
     * </ul>
     */
    public static void setElementHidden(String panelId, String elementId, boolean hidden) {
        Data current = data;
        Data next = new Data();
        next.globalScale     = current.globalScale;
        next.panels          = new HashMap<>(current.panels);
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        next.overlayOffsets = deepCopyOverlayOffsets(current.overlayOffsets);
        next.elementOrder    = deepCopyOrder(current.elementOrder);
        if (hidden) {
            // An element is kept in at most one of hiddenElements and shownElements for a panel.
            // Sets that become empty are removed, so the map sizes count only panels that have
            // overrides.
            next.hiddenElements.computeIfAbsent(panelId, _k -> new HashSet<>()).add(elementId);
            // If it was a show-override, clear it
            Set<String> shown = next.shownElements.get(panelId);
            if (shown != null) {
                shown.remove(elementId);
                if (shown.isEmpty()) next.shownElements.remove(panelId);
            }
        } else {
            next.shownElements.computeIfAbsent(panelId, _k -> new HashSet<>()).add(elementId);
            // Remove from user-hidden set
            Set<String> hiddenSet = next.hiddenElements.get(panelId);
            if (hiddenSet != null) {
                hiddenSet.remove(elementId);
                if (hiddenSet.isEmpty()) next.hiddenElements.remove(panelId);
            }
        }
        data = next;
        flush();
    }

    /**
     * Clears any personal visibility override for {@code elementId} so it reverts to
     * whatever {@code defaultHidden} the server set. Flushes immediately.
     */
    public static void clearElementOverride(String panelId, String elementId) {
        Data current = data;
        Data next = new Data();
        next.globalScale     = current.globalScale;
        next.panels          = new HashMap<>(current.panels);
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        next.overlayOffsets = deepCopyOverlayOffsets(current.overlayOffsets);
        next.elementOrder    = deepCopyOrder(current.elementOrder);
        // After this, both sets are free of the element, so isElementHidden falls through to the
        // server's defaultHidden.
        Set<String> h = next.hiddenElements.get(panelId);
        if (h != null) { h.remove(elementId); if (h.isEmpty()) next.hiddenElements.remove(panelId); }
        Set<String> s = next.shownElements.get(panelId);
        if (s != null) { s.remove(elementId); if (s.isEmpty()) next.shownElements.remove(panelId); }
        data = next;
        flush();
    }

    // ── Element ordering ─────────────────────────────────────────────────

    /**
     * Returns the current personal element order for {@code panelId}.
     * Empty list means no personal order is set.
     */
    public static List<String> getElementOrder(String panelId) {
        List<String> order = data.elementOrder.get(panelId);
        // The returned view wraps the snapshot's list. Mutators replace lists rather than editing
        // them, so the view does not change afterwards.
        return order != null ? Collections.unmodifiableList(order) : List.of();
    }

    /**
     * Stores a personal element order for {@code panelId} and flushes.
     * Pass null or empty list to clear.
     */
    public static void setElementOrder(String panelId, List<String> order) {
        Data current = data;
        Data next = new Data();
        next.globalScale     = current.globalScale;
        next.panels          = new HashMap<>(current.panels);
        next.hiddenElements  = deepCopyElementSets(current.hiddenElements);
        next.shownElements   = deepCopyElementSets(current.shownElements);
        next.overlayOffsets = deepCopyOverlayOffsets(current.overlayOffsets);
        next.elementOrder    = deepCopyOrder(current.elementOrder);
        if (order == null || order.isEmpty()) {
            next.elementOrder.remove(panelId);
        } else {
            // The list is copied, so later changes to the caller's list are not seen here.
            next.elementOrder.put(panelId, new ArrayList<>(order));
        }
        data = next;
        flush();
    }

    // ── Panel resolution helpers ──────────────────────────────────────────

    /**
     * Resolve the effective dock-anchor string for a panel.
     * Returns the personal anchor if set, else {@code serverDefault}.
     */
    public static String resolveAnchor(String id, String serverDefault) {
        PanelOverride ov = data.panels.get(id);
        return (ov != null && ov.anchor != null && !ov.anchor.isEmpty())
                ? ov.anchor : serverDefault;
    }

    public static float resolveOffsetX(String id, float serverDefault) {
        PanelOverride ov = data.panels.get(id);
        // Only negative offsets mean unset, so 0 is a valid personal offset. A negative offset can
        // never be applied through a personal override.
        return (ov != null && ov.offsetX >= 0f) ? ov.offsetX : serverDefault;
    }

    public static float resolveOffsetY(String id, float serverDefault) {
        PanelOverride ov = data.panels.get(id);
        return (ov != null && ov.offsetY >= 0f) ? ov.offsetY : serverDefault;
    }

    public static int resolveWidth(String id, int serverDefault) {
        PanelOverride ov = data.panels.get(id);
        // Width 0 is treated as unset, the same as -1.
        return (ov != null && ov.width > 0) ? ov.width : serverDefault;
    }

    public static float resolveBackgroundOpacity(String id, float serverDefault) {
        PanelOverride ov = data.panels.get(id);
        return (ov != null && ov.backgroundOpacity >= 0f) ? ov.backgroundOpacity : serverDefault;
    }

    /**
     * Returns the current global personal scale multiplier.
     */
    public static float getGlobalScale() { return data.globalScale; }

    /**
     * Returns {@code true} if the client should skip rendering this element.
     * Effective hidden = user explicit hidden OR (defaultHidden AND NOT user-shown).
     */
    public static boolean isElementHidden(String panelId, HudConfig.ElementDef el) {
        // Read once so both set lookups come from the same snapshot.
        Data d = data;
        // User explicitly hid it
        Set<String> hidden = d.hiddenElements.get(panelId);
        // If a file lists an element in both sets, hidden wins because it is checked first.
        if (hidden != null && hidden.contains(el.id)) return true;
        // User explicitly showed it
        Set<String> shown = d.shownElements.get(panelId);
        if (shown != null && shown.contains(el.id)) return false;
        // Fall back to server default
        return el.defaultHidden;
    }

    /**
     * Checks only {@code hiddenElements} (user overrides); use {@link #isElementHidden(String, HudConfig.ElementDef)}
     * for the full effective-visibility check.
     */
    @Deprecated
    public static boolean isElementHidden(String panelId, String elementId) {
        // This ignores shownElements and defaultHidden. It reports only the user's explicit hide.
        Set<String> set = data.hiddenElements.get(panelId);
        return set != null && set.contains(elementId);
    }

    /**
     * Returns {@code true} if the player has a personal visibility override for {@code elementId}
     * (either hiding or showing it).
     */
    public static boolean hasElementOverride(String panelId, String elementId) {
        Data d = data;
        Set<String> hidden = d.hiddenElements.get(panelId);
        if (hidden != null && hidden.contains(elementId)) return true;
        Set<String> shown = d.shownElements.get(panelId);
        return shown != null && shown.contains(elementId);
    }

    /** Read-only set of personally-hidden element IDs for {@code panelId}. */
    public static Set<String> getHiddenElements(String panelId) {
        Set<String> s = data.hiddenElements.get(panelId);
        return s != null ? Collections.unmodifiableSet(s) : Set.of();
    }

    /** Returns the personal panel override record, or {@code null} if none exists. */
    public static PanelOverride get(String id) { return data.panels.get(id); }

    /**
     * Returns {@code [absX, absY]} for an element in letterbox overlay mode,
     * applying the personal delta on top of the server default position.
     */
    public static int[] resolveOverlayPos(String panelId, HudConfig.ElementDef el) {
        // Example: overlayX 100 and overlayY 40 with delta [-5, 12] give [95, 52]. A new array is
        // returned on every call.
        Map<String, int[]> panel = data.overlayOffsets.get(panelId);
        if (panel == null) return new int[]{ el.overlayX, el.overlayY };
        int[] off = panel.get(el.id);
        if (off == null)   return new int[]{ el.overlayX, el.overlayY };
        return new int[]{ el.overlayX + off[0], el.overlayY + off[1] };
    }

    /**
     * Returns a mutable snapshot of personal panel overrides.
     */
    public static Map<String, PanelOverride> getMutableCopy() {
        // Each field is copied, so edits in the returned map take effect only once they are passed
        // back to a save method.
        Map<String, PanelOverride> copy = new HashMap<>();
        for (Map.Entry<String, PanelOverride> e : data.panels.entrySet()) {
            PanelOverride src = e.getValue();
            PanelOverride dst = new PanelOverride();
            dst.anchor  = src.anchor;
            dst.offsetX = src.offsetX; dst.offsetY = src.offsetY;
            dst.width   = src.width;   dst.backgroundOpacity = src.backgroundOpacity;
            copy.put(e.getKey(), dst);
        }
        return copy;
    }

    /**
     * Returns a mutable snapshot of personal overlay offsets.
     */
    public static Map<String, Map<String, int[]>> getMutableOverlayCopy() {
        return deepCopyOverlayOffsets(data.overlayOffsets);
    }

    // ── Internals ─────────────────────────────────────────────────────────

    private static Data normalize(Data d) {
        if (d.panels          == null) d.panels          = new HashMap<>();
        if (d.hiddenElements  == null) d.hiddenElements  = new HashMap<>();
        if (d.shownElements   == null) d.shownElements   = new HashMap<>();
        if (d.overlayOffsets  == null) d.overlayOffsets  = new HashMap<>();
        if (d.elementOrder    == null) d.elementOrder    = new HashMap<>();
        // Clamps the scale to [0.25, 2.0]: a stored 3.0 becomes 2.0 and 0.1 becomes 0.25.
        d.globalScale = Math.max(0.25f, Math.min(2.0f, d.globalScale));
        if (d.globalScale < 0.25f) d.globalScale = 1.0f;
        return d;
    }

    private static Map<String, Set<String>> deepCopyElementSets(Map<String, Set<String>> src) {
        // Assumes src is non-null. normalize and the mutators guarantee this for every Data they
        // publish.
        Map<String, Set<String>> copy = new HashMap<>(src.size());
        for (Map.Entry<String, Set<String>> e : src.entrySet())
            copy.put(e.getKey(), new HashSet<>(e.getValue()));
        return copy;
    }

    private static Map<String, List<String>> deepCopyOrder(Map<String, List<String>> src) {
        Map<String, List<String>> copy = new HashMap<>(src.size());
        for (Map.Entry<String, List<String>> e : src.entrySet())
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        return copy;
    }

    private static Map<String, Map<String, int[]>> deepCopyOverlayOffsets(
            Map<String, Map<String, int[]>> src) {
        Map<String, Map<String, int[]>> copy = new HashMap<>(src.size());
        for (Map.Entry<String, Map<String, int[]>> pe : src.entrySet()) {
            Map<String, int[]> inner = new HashMap<>(pe.getValue().size());
            for (Map.Entry<String, int[]> ie : pe.getValue().entrySet())
                inner.put(ie.getKey(), ie.getValue().clone());
            copy.put(pe.getKey(), inner);
        }
        return copy;
    }

    private static void flush() {
        Path path = configPath();
        try {
            // Creates config/coloscoreboard on the first save.
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path)) {
                // The whole current snapshot is written each time, not a diff.
                GSON.toJson(data, Data.class, w);
            }
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to save personal_hud.json: {}",
                    "coloscoreboard", e.getMessage());
        }
    }

    private static Path configPath() {
        // The path is resolved against the game directory on every call.
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("coloscoreboard").resolve("personal_hud.json");
    }
}
