package com.belralor.coloscoreboard.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared rendering primitives used by HUD panel renderers.
 */
final class FancyRenderer {

    // =========================================================================
    // Color constants
    // =========================================================================

    static final int COL_BG_CREAM    = 0x00EAE0C0;  // outer body fill (cream)
    /**
     * All colours here carry zero alpha; pass them through col or colFaded before drawing, or they
     * render fully transparent.
     */
    static final int COL_BG_INNER    = 0x00DED4AE;  // center panel fill (parchment)
    static final int COL_BORDER_DARK = 0x007A6820;  // dark border band (outer edge)
    static final int COL_BORDER_LIGHT= 0x00C8B060;  // light bevel band (inner edge)
    static final int COL_CORNER      = 0x004A5830;  // corner bolts
    static final int COL_RULE        = 0x009A8850;  // header rule line
    static final int COL_ICON_BG     = 0x003D5240;  // icon box interior
    static final int COL_ICON_DARK   = 0x00283820;  // icon box outer border
    static final int COL_ICON_LIGHT  = 0x006B7C4A;  // icon box inner highlight
    static final int COL_TEXT        = 0x001A1A0A;  // near-black body text (used with alpha)
    static final int COL_TEXT_SUB    = 0x003A3020;  // darker brown sub-text

    /** Base panel background opacity. */
    static final float PANEL_BASE_ALPHA = 0.88f;

    private FancyRenderer() {}

    // =========================================================================
    // Frame: outer bg + two-tone border + corner bolts
    // =========================================================================

    static void drawFrame(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        // Outer body fill
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, col(COL_BG_CREAM, alpha));

        // Outer dark border: 4 edges (1 px each side strip, corners left for bolts)
        int bd = col(COL_BORDER_DARK, alpha);
        // The bands stop 2 px short of each corner; the bolts fill those gaps. E.g. x=0, w=10: top
        // band spans 2..8, bolts cover 0..2 and 8..10.
        g.fill(x + 2, y,         x + w - 2, y + 1,     bd); // top
        g.fill(x + 2, y + h - 1, x + w - 2, y + h,     bd); // bottom
        g.fill(x,     y + 2,     x + 1,     y + h - 2, bd); // left
        g.fill(x + w - 1, y + 2, x + w,     y + h - 2, bd); // right

        // Inner light bevel: 1 px inside dark border (except 2 px from corners)
        int bl = col(COL_BORDER_LIGHT, alpha);
        // The bevel is the second pixel ring, so the frame is 2 px thick on every side; w and h
        // need to be at least 4.
        g.fill(x + 2, y + 1,         x + w - 2, y + 2,         bl); // top
        g.fill(x + 2, y + h - 2,     x + w - 2, y + h - 1,     bl); // bottom
        g.fill(x + 1, y + 2,         x + 2,     y + h - 2,     bl); // left
        g.fill(x + w - 2, y + 2,     x + w - 1, y + h - 2,     bl); // right

        // Corner bolts: 2×2 squares at all four corners
        int co = col(COL_CORNER, alpha);
        // Bolts are drawn last and sit over both border bands.
        g.fill(x,         y,         x + 2, y + 2, co); // NW
        g.fill(x + w - 2, y,         x + w, y + 2, co); // NE
        g.fill(x,         y + h - 2, x + 2, y + h, co); // SW
        g.fill(x + w - 2, y + h - 2, x + w, y + h, co); // SE
    }

    // =========================================================================
    // Recessed parchment box (icon area, player head area, etc.)
    // =========================================================================

    /**
     * Draws a recessed parchment box: 1px darker frame around a lighter interior.
     * Does NOT include shadow beyond the frame.
     */
    static void drawInnerBox(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        // The frame is drawn at 60% of the given alpha, e.g. 200 gives 120.
        int dark  = col(COL_BORDER_DARK, (int)(alpha * 0.6f));
        int light = col(COL_BG_INNER, alpha);
        // Frame
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, dark);
        // Fill
        g.fill(x, y, x + w, y + h, light);
    }

    // =========================================================================
    // Centered section header with flanking rule lines
    // =========================================================================

    /**
     * Draws a centered header with flanking horizontal rule lines.
     * Text color is a full 0xAARRGGBB value.
     */
    static void drawCenteredHeader(GuiGraphics g, Minecraft mc, String title,
                                   int x, int y, int bandW,
                                   int textColor, int alpha) {
        int tw    = mc.font.width(title);
        // Integer division rounds down; e.g. x=0, bandW=100, tw=40 gives textX=30, rules 0..25 and
        // 75..100.
        int textX = x + (bandW - tw) / 2;
        int lineY = y + mc.font.lineHeight / 2;
        int ruleC = col(COL_RULE, alpha);
        int pad   = 5;

        // A title wider than the band leaves no room, so the rules are skipped instead of drawn
        // inverted.
        if (textX - pad > x) {
            g.fill(x, lineY, textX - pad, lineY + 1, ruleC);
        }
        if (textX + tw + pad < x + bandW) {
            g.fill(textX + tw + pad, lineY, x + bandW, lineY + 1, ruleC);
        }

        // textColor is used as given, not passed through col.
        g.drawString(mc.font, title, textX, y, textColor, false);
    }

    // =========================================================================
    // Icon box: recessed beveled frame
    // =========================================================================

    /**
     * Draws an icon box with a {@code size}×{@code size} interior at (x, y),
     * framed by a 1px border outside it. The icon fills the interior.
     */
    static void drawIconBox(GuiGraphics g, int x, int y, int size,
                             String iconRl, int alpha) {
        // Outer dark border (1px ring)
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, col(COL_ICON_DARK, alpha));
        // Lighter highlight on the top and left edges
        g.fill(x - 0, y - 1, x + size,     y,           col(COL_ICON_LIGHT, alpha)); // top
        // The highlight overwrites the top and left of the dark ring, except the top-left pixel,
        // which stays dark.
        g.fill(x - 1, y,     x,            y + size,    col(COL_ICON_LIGHT, alpha)); // left
        // Interior fill
        g.fill(x, y, x + size, y + size, col(COL_ICON_BG, alpha));

        // Icon texture (drawn edge-to-edge inside the interior)
        if (iconRl != null && !iconRl.isEmpty()) {
            try {
                ResourceLocation rl = ResourceLocation.parse(iconRl);
                // Declaring the texture as size×size draws the whole image scaled to the interior.
                g.blit(rl, x, y, 0, 0, size, size, size, size);
            } catch (Exception ignored) {
                // Invalid resource location or missing texture
            }
        }
    }

    // =========================================================================
    // Color helpers
    // =========================================================================

    /** Pack RGB (0x00RRGGBB) + alpha byte → 0xAARRGGBB. */
    static int col(int rgb, int alpha) {
        // Alpha outside 0..255 is clamped, e.g. col(0x00EAE0C0, 300) gives 0xFFEAE0C0; any alpha
        // bits in rgb are discarded.
        return (Math.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Computes effective alpha as {@code baseOpacity * fadeAlpha}
     * and packs it onto the given RGB.
     */
    static int colFaded(int rgb, float baseOpacity, float fadeAlpha) {
        // E.g. PANEL_BASE_ALPHA with fadeAlpha 0.5: 0.88 × 0.5 × 255 = 112.2, truncated to 112.
        return col(rgb, (int)(baseOpacity * fadeAlpha * 255f));
    }

    /** Parse a {@code #RRGGBB} hex string to ARGB int with given opacity. */
    static int parseColor(String hex, float opacity) {
        int rgb = parseRgb(hex);
        int a   = Math.clamp((int)(opacity * 255f), 0, 255);
        return col(rgb, a);
    }

    /** Parse {@code #RRGGBB} to 0x00RRGGBB. Returns white on error. */
    static int parseRgb(String hex) {
        if (hex == null || hex.isEmpty()) return 0x00FFFFFF;
        String clean = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            // Parsing as long lets eight-digit ARGB input through; the mask keeps only RGB, so
            // "FF112233" gives 0x112233.
            return (int) Long.parseLong(clean, 16) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            return 0x00FFFFFF;
        }
    }
}
