package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Renders inline hyperlinks in HUD/scoreboard text.
 *
 * <p>Syntax:  {@code [label](url)}
 * <br>Example: {@code [Click Here](https://example.com)} shows "Click Here" underlined in the link color.
 *
 * <p>Clicking the rendered label opens the URL, honouring the chat link options:
 * nothing happens when chat links are disabled, and a confirmation dialog is shown
 * when the chat link prompt is enabled.
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class HyperlinkRenderer {
    /**
     * Static holder for link parsing, drawing and click handling; not meant to be instantiated.
     */
    private HyperlinkRenderer() {}

    /** Matches markdown-style links {@code [label](url)}: group1=label, group2=url.
     *  The url ends at the first close-paren.
     */
    public static final Pattern LINK_PATTERN =
            Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");

    /**
     * Filled while the HUD draws and cleared at the start of the next frame, so clicks are tested
     * against the most recently drawn links.
     */
    private static final List<ClickRegion> CLICK_REGIONS = new ArrayList<>();

    public record LinkSegment(String label, String url) {}

    private record ClickRegion(int x1, int y1, int x2, int y2, String url) {}

    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // Without this clear the list would grow every frame, and links from old positions would
        // stay clickable.
        CLICK_REGIONS.clear();
    }

    @SubscribeEvent
    public static void onScreenMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        // Uses the same screen filter as panel clicks, so screens that handle their own clicks
        // never open links here.
        if (!PanelClickHandler.hudClicksAllowed(Minecraft.getInstance().screen)) return;
        // event.getMouseX/Y are already in GUI-scaled screen coordinates — same space as
        // guiGraphics.drawString() calls.  No GUI-scale division required.
        double mx = event.getMouseX();
        double my = event.getMouseY();

        for (ClickRegion region : CLICK_REGIONS) {
            // Bounds are inclusive, and the first matching region wins where links overlap.
            if (mx >= region.x1 && mx <= region.x2 && my >= region.y1 && my <= region.y2) {
                // Cancelling keeps the open screen from also handling this click.
                event.setCanceled(true);
                openUntrustedLink(region.url);
                return;
            }
        }
    }

    private static void openUntrustedLink(String rawUrl) {
        URI uri;
        try {
            // The URL is validated only at click time. A rejected or malformed URL is logged and
            // dropped.
            uri = Util.parseAndValidateUntrustedUri(rawUrl);
        } catch (URISyntaxException e) {
            ColoScoreboardMod.LOGGER.warn("[{}] Refusing to open unsafe or malformed link '{}': {}", "coloscoreboard", rawUrl, e.getMessage());
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Even a valid link does nothing while chat links are turned off.
        if (!mc.options.chatLinks().get()) return;
        if (mc.options.chatLinksPrompt().get()) {
            ConfirmLinkScreen.confirmLinkNow(mc.screen, uri, false);
        } else {
            Util.getPlatform().openUri(uri);
        }
    }

    /**
     * Parses a string into alternating plain-Strings and {@link LinkSegment}s.
     * Plain text is returned as a single String element.
     */
    public static List<Object> parseSegments(String text) {
        List<Object> result = new ArrayList<>();
        Matcher m = LINK_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            // Plain text is added only when non-empty, so adjacent links leave no empty strings
            // between them. "a [b](c) d" gives ["a ", LinkSegment(b, c), " d"], and "" gives an
            // empty list.
            if (m.start() > last) result.add(text.substring(last, m.start()));
            result.add(new LinkSegment(m.group(1), m.group(2)));
            last = m.end();
        }
        if (last < text.length()) result.add(text.substring(last));
        return result;
    }

    /** Returns the total pixel width that a parsed segment list will occupy. */
    public static int measuredWidth(List<Object> segments, Minecraft mc) {
        int w = 0;
        for (Object s : segments) {
            // Elements that are neither String nor LinkSegment add no width.
            if (s instanceof String str) w += mc.font.width(str);
            else if (s instanceof LinkSegment seg) w += mc.font.width(seg.label());
        }
        return w;
    }

    /**
     * Draws a pre-parsed segment list at ({@code startX}, {@code y}) in the given text/link colors,
     * underlining each link and registering its click region.
     * Call {@link #parseSegments} once outside the hot loop and reuse the list across frames.
     */
    public static void drawSegments(GuiGraphics g, Minecraft mc, List<Object> segments,
                                    int startX, int y, int textColor, int linkColor, boolean shadow) {
        int curX = startX;
        for (Object seg : segments) {
            if (seg instanceof String str) {
                g.drawString(mc.font, str, curX, y, textColor, shadow);
                curX += mc.font.width(str);
            } else if (seg instanceof LinkSegment link) {
                int lw = mc.font.width(link.label());
                g.drawString(mc.font, link.label(), curX, y, linkColor, shadow);
                // One-pixel underline drawn directly below the text line.
                g.fill(curX, y + mc.font.lineHeight, curX + lw, y + mc.font.lineHeight + 1, linkColor);
                // Registered on every draw, so this must run each frame after the clear. The
                // region includes the underline row.
                CLICK_REGIONS.add(new ClickRegion(curX, y, curX + lw, y + mc.font.lineHeight + 1, link.url()));
                curX += lw;
            }
        }
    }

    /**
     * Registers a clickable link region for the current frame.
     */
    public static void registerClickRegion(int x1, int y1, int x2, int y2, String url) {
        CLICK_REGIONS.add(new ClickRegion(x1, y1, x2, y2, url));
    }

}
