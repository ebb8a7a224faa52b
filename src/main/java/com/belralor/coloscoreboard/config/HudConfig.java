package com.belralor.coloscoreboard.config;

import com.belralor.coloscoreboard.ColoScoreboardMod;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-side HUD configuration stored in {@code config/coloscoreboard/hud.json}.
 *
 * <p>Holds a {@code panels} array, each entry with its own colour box, anchor,
 * opacity, and element list, plus the refresh interval, popup settings and
 * chat filter groups.
 */
public final class HudConfig extends JsonConfig<HudConfig.Data> {

    /**
     * Resolved once, when the class is initialised.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get()
            .resolve("coloscoreboard")
            .resolve("hud.json");

    /**
     * Readers on other threads see whichever Data was last published. reload and replacePanels
     * swap the whole reference rather than editing its fields.
     */
    private static volatile Data current = new Data();

    /**
     * Instances exist only for the length of one load or write.
     */
    private HudConfig() { super(PATH); }

    /**
     * Returns the live object. Changing its fields changes the active config without a swap.
     */
    public static Data get() {
        return current;
    }

    /**
     * A default or replacePanels list is unmodifiable, but one filled by Gson is not. Don't assume
     * either.
     */
    public static List<PanelDef> getPanels() {
        return current.panels;
    }

    public static int getRefreshIntervalTicks() {
        return current.refreshIntervalTicks;
    }

    public static PopupConfig getPopup() {
        return current.popup;
    }

    public static List<ChatFilterGroup> getChatFilterGroups() {
        return current.chatFilter;
    }

    /** Re-reads the file from disk; keeps the current config if it could not be parsed. */
    public static void reload() {
        // load returns null on a read or syntax error, and the previous config stays. Keys missing
        // from the file keep the field defaults of new Data(). A missing file is written from
        // defaults first.
        Data loaded = new HudConfig().load(Data.class);
        if (loaded != null) {
            current = loaded;
            // This count expects panels and every elements list to be non-null.
            int totalElements = current.panels.stream().mapToInt(p -> p.elements.size()).sum();
            ColoScoreboardMod.LOGGER.info("[{}] HudConfig loaded: {} panel(s), {} total element(s), interval={}t",
                    "coloscoreboard", current.panels.size(), totalElements, current.refreshIntervalTicks);
        }
    }

    /** Swaps in a new panel list while keeping every other setting. */
    public static void replacePanels(List<PanelDef> panels) {
        // Read current once so every copied field comes from the same snapshot, even if reload
        // runs meanwhile.
        Data prev = current;
        Data next = new Data();
        // The copy is unmodifiable and detached from the caller's list. It rejects a null list or
        // null entries.
        next.panels = List.copyOf(panels);
        next.refreshIntervalTicks = prev.refreshIntervalTicks;
        next.popup = prev.popup;
        next.chatFilter = prev.chatFilter;
        // Publishing is a single write. The change is in memory only until save() is called.
        current = next;
    }

    public static void save() {
        // This goes through GSON rather than CLIENT_GSON, so @ServerOnly fields are kept in the
        // file.
        new HudConfig().write(current, Data.class);
        ColoScoreboardMod.LOGGER.info("[{}] HudConfig saved to disk.", "coloscoreboard");
    }

    @Override
    protected Data defaults() {
        // Used only when hud.json does not exist yet.
        return new Data();
    }

    @Override
    protected Type defaultsType() {
        // Data is not generic, so its Class object is enough as the Type.
        return Data.class;
    }

    // ── Data model ────────────────────────────────────────────────────────────

    public static final class Data {
        /** Panels to render. */
        public List<PanelDef> panels = List.of(new PanelDef());
        /** Refresh interval in ticks (20 ticks = 1 second). */
        public int refreshIntervalTicks = 60;
        /** Popup overlay settings. */
        public PopupConfig popup = new PopupConfig();
        /** Chat filter rule groups. */
        public List<ChatFilterGroup> chatFilter = List.of();
    }

    /**
     * A single configurable panel. Each panel is independently positioned and
     * coloured.
     */
    public static final class PanelDef {
        /** Panel id. */
        public String id = "main";
        /** Panel title. */
        public String title = "";
        /** Whether the panel is shown by default. */
        public boolean defaultEnabled = true;
        /** Panel-level config. */
        public PanelConfig config = new PanelConfig();
        /** Element list. Full {@link ElementDef} schema. */
        public List<ElementDef> elements = List.of(
                new ElementDef("player",    "{player}"),
                new ElementDef("pokedex",   "{pixelmon:textures/item/pokedex.png} {trainer_dex_percent_caught}%"),
                new ElementDef("dollars",   "{pixelmon:textures/gui/research/money_pouch.png}&a{pokedollars}"),
                new ElementDef("legendary", "&6Legendary: {legendary_timer}")
        );

        /**
         * A "config" key in the file replaces this object with a fresh PanelConfig, whose style is
         * "plain". "fancy" therefore applies only when that key is absent.
         */
        public PanelDef() { config.style = "fancy"; config.textColor = "#FFFFFF"; }
        /**
         * config and elements are stored as passed, not copied.
         */
        public PanelDef(String id, PanelConfig config, List<ElementDef> elements) {
            this.id = id;
            this.config = config;
            this.elements = elements;
        }
    }

    public static final class PanelConfig {
        /** Anchor corner on the screen. */
        public String anchor = "BOTTOM_RIGHT";
        /** Horizontal offset from the anchor as a fraction of screen width. */
        public float offsetX = 0.006f;
        /** Vertical offset from the anchor as a fraction of screen height. */
        public float offsetY = 0.104f;
        /** Panel width in pixels. */
        public int width = 60;
        /** Background colour in {@code #RRGGBB} hex. */
        public String backgroundColor = "#000000";
        /** Background opacity (0.0 = invisible box, 1.0 = fully opaque). */
        public float backgroundOpacity = 0.56f;
        /** Default text colour for elements in this panel (hex). */
        public String textColor = "#FFFFFF";
        /** Line spacing between element lines in pixels. */
        public int lineSpacing = 11;
        /** Inner padding in pixels between the panel border and its contents. */
        public int padding = 4;
        /** If true, the panel renders above the chat box. */
        public boolean showAboveChat = false;
        /** If true, lines too wide for the panel are drawn at a reduced scale. */
        public boolean scaleLongLines = true;
        /** The minimum text scale applied when {@link #scaleLongLines} shrinks a line. */
        public float minFontScale = 0.3f;
        /** Render style: {@code "plain"} or {@code "fancy"}. */
        public String style = "plain";

        /** Colour of hyperlink text in this panel, as a hex string. */
        public String linkColor = "#4488FF";

        /** When {@code true}, clicks inside this panel's bounds do not pass through to the game. */
        public boolean capturesMouse = false;
    }

    /** A single element within a panel. */
    public static final class ElementDef {
        /** Optional id for targeting this element. */
        public String id = "";
        /** Human-readable description. */
        public String label = "";
        /** Element type: {@code "text"} (default) or {@code "image"}. */
        public String type = "text";

        // ── Text elements ──────────────────────────────────────────────────

        /** Template string: may contain {@code {placeholder}} tokens and {@code &c} colour codes. */
        public String template = "";

        // ── Image elements ─────────────────────────────────────────────────

        /** Resource path of the texture drawn by an image element. */
        public String resource = "";
        /** Draw width of an image element in pixels. */
        public int imageWidth = 16;
        /** Draw height of an image element in pixels. */
        public int imageHeight = 16;

        // ── Shared position/style ──────────────────────────────────────────

        /** If true, the element is drawn as an overlay. */
        public boolean overlay = false;
        /** X position when drawn as an overlay. Only used when {@link #overlay} is true. */
        public int overlayX = 0;
        /** Y position when drawn as an overlay. Only used when {@link #overlay} is true. */
        public int overlayY = 0;
        /** Optional per-element text colour override (overrides {@link PanelConfig#textColor}). */
        public String textColor = "";
        /** Maximum text scale multiplier for this element. */
        public float maxTextScale = 1.0f;
        /** When true, this element starts hidden. */
        public boolean defaultHidden = false;
        /** Click actions attached to this element. */
        public List<ClickAction> actions = List.of();

        public ElementDef() {}
        /**
         * Builds a text element; type keeps its default "text".
         */
        public ElementDef(String id, String template) { this.id = id; this.template = template; }
        /**
         * Builds an image element, for example ("icon", path, 16, 16) for a 16x16 texture.
         */
        public ElementDef(String id, String resource, int imageWidth, int imageHeight) {
            this.id = id; this.type = "image"; this.resource = resource;
            this.imageWidth = imageWidth; this.imageHeight = imageHeight;
        }
    }

    /** An action available on an {@link ElementDef}. */
    public static final class ClickAction {
        /** Action type. */
        public String type = "";
        /** Command text for the action. */
        public String command = "";
        /** Human-readable label. */
        public String label = "";
        /** Command run on the server; left out when serializing for the client. */
        @ServerOnly
        public String serverCommand = "";
    }

    /** Configuration for the popup overlay. */
    public static final class PopupConfig {
        // ── Positioning ───────────────────────────────────────────────────────

        /** Anchor for the popup stack. */
        public String anchor     = "TOP_CENTER";
        /** Horizontal offset from the anchor as a fraction of screen width. */
        public float  offsetX    = 0.0f;
        /** Vertical offset from the anchor as a fraction of screen height. */
        public float  offsetY    = 0.042f;

        // ── Timing ────────────────────────────────────────────────────────────

        /** Seconds each popup is fully visible. */
        public float  displaySeconds = 2.5f;
        /** Seconds the fade-out takes. */
        public float  fadeSeconds    = 0.8f;

        // ── Stack / animation ─────────────────────────────────────────────────

        /** Maximum number of simultaneous popups. */
        public int    maxStack       = 6;
        /** Vertical travel distance in pixels. */
        public float  dropPixels     = 28.0f;
        /** Speed for slide animations (higher = faster). */
        public float  lerpSpeed      = 12.0f;
        /** Seconds the fade-in takes. */
        public float  fadeInSecs     = 0.15f;

        // ── Style ─────────────────────────────────────────────────────────────

        /** Render style: {@code "plain"} or {@code "fancy"}. */
        public String style = "fancy";
        /** Minimum card width in pixels. */
        public int    minWidth       = 120;
        /** Maximum card width in pixels; -1 means no fixed value. */
        public int    maxWidth       = -1;

        // ── Colors (empty string = default) ───────────────────────────────────

        /** Title text colour as a hex string. */
        public String titleColor     = "";
        /** Body text colour as a hex string. */
        public String bodyColor      = "";
        /** Colour of hyperlink body text, as a hex string. */
        public String linkColor      = "#4488FF";

        // ── Layout ────────────────────────────────────────────────────────────

        /** Size of the icon area in pixels. */
        public int    iconSize       = 26;
        /** Gap between the card edge and the icon. */
        public int    iconPad        = 4;
        /** Gap between the icon and the text block. */
        public int    textPad        = 8;
        /** Horizontal text padding inside the card. */
        public int    cardPadH       = 8;
        /** Vertical text padding inside the card. */
        public int    cardPadV       = 6;
        /** Gap around the title/body divider. */
        public int    dividerGap     = 2;
        /** Vertical spacing between stacked popup cards. */
        public int    cardGap        = 4;

        // ── Body/title proportions ────────────────────────────────────────────

        /** Scale multiplier applied to body text relative to title text. */
        public float  bodyScale      = 0.8f;
    }

    // ── Chat filter rule model ────────────────────────────────────────────────

    public static final class ChatFilterGroup {
        public String id = "";
        public String label = "";
        /** Optional resource path for the group's icon. */
        public String iconResource = "";
        /** Optional colour for this group. */
        public String color = "";
        public List<ChatFilterRule> rules = List.of();
    }

    /**
     * cancel defaults to true, so a rule without a "cancel" key cancels every message it matches.
     */
    public static final class ChatFilterRule {
        /** Pattern matched against incoming messages. */
        public String pattern = "";
        /** If true, the matching message is cancelled. */
        public boolean cancel = true;
        /** Whether player chat is ignored by this rule. */
        public boolean ignorePlayerChat = false;
        /** Replacement template for matching messages. */
        public String template = "";
    }
}
