/*
 * Keeps a bounded deque of timed notifications and draws them as stacked cards on each post-GUI
 * render event. Calls to push insert the newest entry at the head and evict from the tail, so
 * iteration order runs newest to oldest. Each frame computes a clamped time delta, drops entries
 * whose alpha has reached zero, and assigns every remaining card a target Y measured from the
 * anchor edge. Each card's visualY persists across frames and eases toward that target before the
 * plain or fancy renderer draws it. Layout relies on computeFancyCardHeight matching the height
 * that renderFancyCard actually draws.
 */
package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.config.HudConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * CLIENT-ONLY popup manager. Maintains a stack of notifications and renders them
 * each frame onto the GUI layer via {@link RenderGuiEvent.Post}.
 *
 * <p><b>Two card styles</b> (selected at render time from
 * {@link HudClientHandler#getClientPopupConfig()}{@code .style}):
 * <ul>
 *   <li>{@code "plain"} — single line of text on a translucent dark background,
 *       with an optional small icon.</li>
 *   <li>{@code "fancy"} — framed card drawn by {@link FancyRenderer}, optional icon box,
 *       auto-width, optional second line below a divider.</li>
 * </ul>
 *
 * <p><b>Stack ordering:</b> newest notification at the anchor edge, older ones further away.
 * Top anchors stack downward, bottom anchors stack upward.
 *
 * <p><b>Entrance animation:</b> delta-time exponential lerp from an offset drop
 * toward the target slot. {@link HudConfig.PopupConfig#lerpSpeed} is an exponent, so
 * the pull is frame-rate-independent and never overshoots.
 *
 * <p><b>Hyperlinks:</b> message text is parsed into segments by {@link HyperlinkRenderer}
 * and drawn with a separate link color.
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class PopupClientHandler {

    // ── state ─────────────────────────────────────────────────────────────────────
    private static final Deque<PopupEntry> QUEUE = new ArrayDeque<>();
    /**
     * Wall-clock time of the previous render event, used only to derive the per-frame delta.
     */
    private static long lastRenderMs = System.currentTimeMillis();

    private PopupClientHandler() {}

    // ── public API ────────────────────────────────────────────────────────────────

    public static synchronized void push(String message) {
        // Empty strings mean no icon and no colour override, because the pick and resolveColor
        // helpers fall back on empty input.
        push(message, "", "");
    }

    public static synchronized void push(String message, String icon, String hexColor) {
        HudConfig.PopupConfig cfg = HudClientHandler.getClientPopupConfig();
        // Floored at 1 so a zero or negative config still shows the newest popup.
        int maxStack = Math.max(1, cfg.maxStack);
        while (QUEUE.size() >= maxStack) QUEUE.pollLast();
        QUEUE.addFirst(new PopupEntry(message,
                icon  != null ? icon  : "",
                hexColor != null ? hexColor : "",
                System.currentTimeMillis()));
    }

    // ── render loop ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        long nowMs = System.currentTimeMillis();
        // Delta in seconds, capped at 0.1 so a stall or pause cannot make cards jump. A 250 ms gap
        // counts as 0.1.
        float dt = Math.min((nowMs - lastRenderMs) / 1000f, 0.1f);
        // Updated before the empty check so idle frames keep the timestamp current and the first
        // frame after a push gets a small delta.
        lastRenderMs = nowMs;

        if (QUEUE.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        HudConfig.PopupConfig cfg = HudClientHandler.getClientPopupConfig();
        boolean fancy = "fancy".equals(cfg.style);

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // Any anchor not starting with BOTTOM stacks downward from the top edge.
        boolean stackDown = !cfg.anchor.startsWith("BOTTOM");

        GuiGraphics g = event.getGuiGraphics();

        // ── layout, then animate + draw ──────────────────────────────────────────
        List<PopupEntry> toRemove = new ArrayList<>();
        List<PopupEntry> live = new ArrayList<>(QUEUE.size());
        List<Float> targetYs = new ArrayList<>(QUEUE.size());

        if (stackDown) {
            // offsetY is a fraction of screen height; 0.05 on a 240-high screen starts the stack
            // at 12.
            float curY = cfg.offsetY * screenH;
            for (PopupEntry entry : QUEUE) {
                float alpha = computeAlpha(entry.ageSecs(), cfg);
                // Expired entries are collected instead of removed, because QUEUE is still being
                // iterated; they are removed after drawing.
                if (alpha <= 0f) { toRemove.add(entry); continue; }
                int cardH = fancy ? computeFancyCardHeight(mc, cfg, entry)
                                  : mc.font.lineHeight + cfg.cardPadV * 2;
                live.add(entry);
                targetYs.add(curY);
                curY += cardH + cfg.cardGap;
            }
        } else {
            // Bottom anchors subtract each card's height before placing it, so its slot is its top
            // edge. Screen 240 with offsetY 0.05 starts at 228; a 17-high card gets 211, a gap of
            // 3 moves to 208, and the next card gets 191.
            List<PopupEntry> candidates = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();
            for (PopupEntry entry : QUEUE) {
                float alpha = computeAlpha(entry.ageSecs(), cfg);
                if (alpha <= 0f) { toRemove.add(entry); continue; }
                int cardH = fancy ? computeFancyCardHeight(mc, cfg, entry)
                                  : mc.font.lineHeight + cfg.cardPadV * 2;
                candidates.add(entry);
                heights.add(cardH);
            }
            float curY = screenH * (1f - cfg.offsetY);
            for (int i = 0; i < candidates.size(); i++) {
                int cardH = heights.get(i);
                curY -= cardH;
                live.add(candidates.get(i));
                targetYs.add(curY);
                curY -= cfg.cardGap;
            }
        }

        for (int i = 0; i < live.size(); i++) {
            PopupEntry entry = live.get(i);
            float targetY = targetYs.get(i);

            // On its first frame a card starts dropPixels outside its slot (above for top stacks,
            // below for bottom stacks), so it slides in.
            if (Float.isNaN(entry.visualY))
                entry.visualY = stackDown ? targetY - cfg.dropPixels : targetY + cfg.dropPixels;

            // Exponential smoothing that covers a fraction 1 - e^(-lerpSpeed*dt) of the remaining
            // distance. With lerpSpeed 10 and dt 0.016 that is about 15% per frame. For a positive
            // speed the fraction stays below 1, so the card does not pass its target.
            float step = (targetY - entry.visualY) * (1f - (float) Math.exp(-cfg.lerpSpeed * dt));
            entry.visualY += step;
            // Snaps the last 0.3 px so the exponential tail does not keep the rounded position
            // flickering.
            if (Math.abs(entry.visualY - targetY) < 0.3f) entry.visualY = targetY;

            float age = entry.ageSecs();
            float alpha = computeAlpha(age, cfg);
            // Linear fade-in on top of the display/fade alpha; with fadeInSecs 0.25 and age 0.1
            // the alpha is 0.4.
            if (age < cfg.fadeInSecs) alpha *= (age / cfg.fadeInSecs);

            int renderY = Math.round(entry.visualY);

            if (fancy) renderFancyCard(g, mc, cfg, entry, screenW, renderY, alpha);
            else        renderPlainCard(g, mc, cfg, entry, screenW, renderY, alpha);
        }

        // Expired entries are removed only here, after the loop, and were not drawn this frame.
        QUEUE.removeAll(toRemove);
    }

    // ── fancy card ────────────────────────────────────────────────────────────────

    private static void renderFancyCard(GuiGraphics g, Minecraft mc,
            HudConfig.PopupConfig cfg, PopupEntry entry,
            int screenW, int topY, float alpha) {

        // Scales alpha from 0..1 to the 0..255 channel used by the colour helpers.
        int a255 = (int)(alpha * 255);
        boolean hasIcon   = !entry.icon().isEmpty();
        // Limit 2 splits only at the first newline into title and body; later newlines stay in the
        // body text.
        String[] lines    = entry.message().split("\n", 2);
        boolean twoLine   = lines.length == 2;

        List<Object> titleSegs = HyperlinkRenderer.parseSegments(lines[0]);
        List<Object> bodySegs  = twoLine ? HyperlinkRenderer.parseSegments(lines[1]) : List.of();

        int titleW = HyperlinkRenderer.measuredWidth(titleSegs, mc);
        // Body width is scaled because the body is drawn under a bodyScale transform below.
        int bodyW  = twoLine ? (int)(HyperlinkRenderer.measuredWidth(bodySegs, mc) * cfg.bodyScale) : 0;
        int textW  = Math.max(titleW, bodyW);
        int iconSlot = hasIcon ? (cfg.iconPad + cfg.iconSize + cfg.textPad) : 0;
        // Title line, gap, 1 px rule, gap, then the scaled body line. With lineHeight 9,
        // dividerGap 2 and bodyScale 0.8 this gives 9+2+1+2+7 = 21.
        int contentH = twoLine
                ? mc.font.lineHeight + cfg.dividerGap + 1 + cfg.dividerGap + (int)(mc.font.lineHeight * cfg.bodyScale)
                : mc.font.lineHeight;
        // An icon taller than the text sets the content height.
        contentH = Math.max(contentH, hasIcon ? cfg.iconSize : 0);

        // Horizontal padding on both sides, the icon slot, the text, and an extra iconPad on the
        // right when an icon is present, all clamped to the configured range.
        int cardW = clampWidth(cfg.cardPadH * 2 + iconSlot + textW + (hasIcon ? cfg.iconPad : 0), cfg);
        int cardH = contentH + cfg.cardPadV * 2;
        int cardX = resolveCardX(cfg, screenW, cardW);

        FancyRenderer.drawFrame(g, cardX, topY, cardW, cardH, a255);

        if (hasIcon) {
            FancyRenderer.drawIconBox(g, cardX + cfg.iconPad, topY + (cardH - cfg.iconSize) / 2,
                    cfg.iconSize, entry.icon(), a255);
        }

        int textX   = cardX + cfg.cardPadH + iconSlot;
        // Top of the content block, centred vertically inside the card.
        int textMidY = topY + (cardH - contentH) / 2;

        // A per-entry hexColor overrides both the configured title colour and the body colour.
        int titleColor = resolveColor(pick(entry.hexColor(), cfg.titleColor), FancyRenderer.COL_TEXT, a255);
        int bodyColor  = resolveColor(pick(entry.hexColor(), cfg.bodyColor),  FancyRenderer.COL_TEXT_SUB, a255);
        int ruleColor  = FancyRenderer.col(FancyRenderer.COL_RULE, a255);
        int linkColor  = resolveColor(cfg.linkColor, 0x4488FF, a255);

        if (twoLine) {
            HyperlinkRenderer.drawSegments(g, mc, titleSegs, textX, textMidY, titleColor, linkColor, false);

            int ruleY = textMidY + mc.font.lineHeight + cfg.dividerGap;
            // The 1 px rule runs from the text start to the right padding edge.
            g.fill(textX, ruleY, cardX + cardW - cfg.cardPadH, ruleY + 1, ruleColor);

            int bodyY = ruleY + 1 + cfg.dividerGap;
            // The push/pop pair confines the translate and scale to the body, so the body draws at
            // 0,0 in scaled space and later drawing is unaffected.
            g.pose().pushPose();
            g.pose().translate(textX, bodyY, 0.0f);
            g.pose().scale(cfg.bodyScale, cfg.bodyScale, 1.0f);
            HyperlinkRenderer.drawSegments(g, mc, bodySegs, 0, 0, bodyColor, linkColor, false);
            g.pose().popPose();
        } else {
            // A single line is centred on the card, which matters when a taller icon sets the
            // height.
            int lineY = topY + (cardH - mc.font.lineHeight) / 2;
            HyperlinkRenderer.drawSegments(g, mc, titleSegs, textX, lineY, titleColor, linkColor, false);
        }
    }

    /**
     * Must repeat renderFancyCard's height arithmetic, or layout slots and drawn cards will
     * overlap or gap. contains("\n") matches the two-part split used there.
     */
    private static int computeFancyCardHeight(Minecraft mc,
            HudConfig.PopupConfig cfg, PopupEntry entry) {
        boolean twoLine = entry.message().contains("\n");
        boolean hasIcon = !entry.icon().isEmpty();
        int contentH = twoLine
                ? mc.font.lineHeight + cfg.dividerGap + 1 + cfg.dividerGap + (int)(mc.font.lineHeight * cfg.bodyScale)
                : mc.font.lineHeight;
        contentH = Math.max(contentH, hasIcon ? cfg.iconSize : 0);
        return contentH + cfg.cardPadV * 2;
    }

    // ── plain card ────────────────────────────────────────────────────────────────

    private static void renderPlainCard(GuiGraphics g, Minecraft mc,
            HudConfig.PopupConfig cfg, PopupEntry entry,
            int screenW, int topY, float alpha) {

        int a255 = (int)(alpha * 255);
        // The background peaks at 112 of 255 alpha, so it stays translucent at full opacity.
        int bgAlpha = (int)(alpha * 112);
        boolean hasIcon = !entry.icon().isEmpty();
        // 13 px covers the 10 px icon plus a 3 px gap before the text.
        int iconSlot = hasIcon ? 13 : 0;

        List<Object> segs = HyperlinkRenderer.parseSegments(entry.message());
        int textWidth  = HyperlinkRenderer.measuredWidth(segs, mc);
        int totalWidth = iconSlot + textWidth;
        int x = resolveCardX(cfg, screenW, totalWidth);

        // Black background with 3 px horizontal and 2 px vertical margin; only the alpha byte is
        // set.
        g.fill(x - 3, topY - 2, x + totalWidth + 3, topY + mc.font.lineHeight + 2,
                ((bgAlpha & 0xFF) << 24));

        if (hasIcon) {
            try {
                // An unparsable icon id or a failed blit is swallowed, and the card draws without
                // its icon.
                ResourceLocation rl = ResourceLocation.parse(entry.icon());
                // Draws the 10x10 icon vertically centred on the text line.
                g.blit(rl, x, topY + (mc.font.lineHeight - 10) / 2, 0f, 0f, 10, 10, 10, 10);
            } catch (Exception ignored) {}
        }

        int textColor = resolveColor(pick(entry.hexColor(), cfg.titleColor), FancyRenderer.COL_TEXT, a255);
        int linkColor = resolveColor(cfg.linkColor, 0x4488FF, a255);
        HyperlinkRenderer.drawSegments(g, mc, segs, x + iconSlot, topY, textColor, linkColor, false);
    }

    // ── helpers ───────────────────────────────────────────────────────────────────

    private static float computeAlpha(float ageSecs, HudConfig.PopupConfig cfg) {
        // Full opacity for displaySeconds, then a linear fade. With display 5 and fade 1, age 5.5
        // gives 0.5.
        if (ageSecs < cfg.displaySeconds) return 1f;
        // A zero fade time avoids dividing by zero and hides the card at once.
        if (cfg.fadeSeconds <= 0f) return 0f;
        float fade = (ageSecs - cfg.displaySeconds) / cfg.fadeSeconds;
        return Math.max(0f, 1f - fade);
    }

    private static int resolveCardX(HudConfig.PopupConfig cfg, int screenW, int cardW) {
        String anchor = cfg.anchor != null ? cfg.anchor : "TOP_CENTER";
        // offsetX is a fraction of screen width. It is an inset from the edge for LEFT and RIGHT
        // anchors and a shift for centred ones.
        int off = Math.round(cfg.offsetX * screenW);
        if (anchor.contains("LEFT"))  return off;
        // With screenW 320, cardW 100 and off 16, the card's left edge is at 204.
        if (anchor.contains("RIGHT")) return screenW - cardW - off;
        // Anchors containing neither LEFT nor RIGHT are centred.
        return (screenW - cardW) / 2 + off;
    }

    private static String pick(String override, String fallback) {
        return (override != null && !override.isEmpty()) ? override : fallback;
    }

    private static int resolveColor(String hexOverride, int defaultRgb, int a255) {
        int rgb = (hexOverride != null && !hexOverride.isEmpty())
                ? FancyRenderer.parseRgb(hexOverride) : defaultRgb;
        return FancyRenderer.col(rgb, a255);
    }

    private static int clampWidth(int rawW, HudConfig.PopupConfig cfg) {
        int w = Math.max(cfg.minWidth, rawW);
        // A maxWidth of 0 or less means no upper limit. Because minWidth is applied first,
        // maxWidth wins when it is smaller.
        if (cfg.maxWidth > 0) w = Math.min(cfg.maxWidth, w);
        return w;
    }

    // ── entry ─────────────────────────────────────────────────────────────────────

    private static final class PopupEntry {
        final String message;
        final String icon;
        final String hexColor;
        final long   spawnTimeMs;
        /** Interpolated render Y; NaN before first frame. */
        float visualY = Float.NaN;

        PopupEntry(String message, String icon, String hexColor, long spawnTimeMs) {
            this.message     = message;
            this.icon        = icon;
            this.hexColor    = hexColor;
            this.spawnTimeMs = spawnTimeMs;
        }

        String message() { return message; }

        String icon() { return icon; }

        String hexColor() { return hexColor; }

        /**
         * Measured from the wall clock, so age keeps advancing even while no frames render.
         */
        float ageSecs() { return (System.currentTimeMillis() - spawnTimeMs) / 1000f; }
    }
}
