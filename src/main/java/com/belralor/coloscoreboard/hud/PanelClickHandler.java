package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.network.PanelActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Detects left-clicks on panel/element widgets (buttons, switches) stored in
 * {@link #REGIONS} and sends a {@link PanelActionPayload} to the server.
 *
 * <p>Two detection paths:
 * <ol>
 *   <li>{@link ScreenEvent.MouseButtonPressed.Pre} — fires while a {@link Screen} is
 *       open; only the screens accepted by {@link #hudClicksAllowed} are handled.
 *       Coordinates are already in GUI-scaled screen space.
 *
 *   <li>{@link InputEvent.MouseButton.Pre} — fires during in-game (no screen open).
 *       Converts raw window pixels to GUI-scaled coordinates so they match the same
 *       space used by {@code guiGraphics.drawString()} and registered regions.
 * </ol>
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class PanelClickHandler {

    private PanelClickHandler() {}

    private record ClickRegion(String panelId, String elementId, int x1, int y1, int x2, int y2, String tooltipText) {}

    private static final List<ClickRegion> REGIONS = new ArrayList<>();

    /** Registers a clickable hit region for the current frame. */
    static void register(String panelId, String elementId, int x1, int y1, int x2, int y2, String tooltipText) {
        // A null tooltip is stored as "", so getTooltipAt only has to check for empty.
        REGIONS.add(new ClickRegion(panelId, elementId, x1, y1, x2, y2, tooltipText != null ? tooltipText : ""));
    }

    /**
     * Returns the tooltip text for the first clickable region under the cursor, or null.
     * Only meaningful after REGIONS has been populated for the current frame.
     */
    static String getTooltipAt(double mx, double my) {
        // Same order and inclusive bounds as tryFire, so the tooltip belongs to the element a
        // click would fire.
        for (ClickRegion r : REGIONS) {
            if (mx >= r.x1() && mx <= r.x2() && my >= r.y1() && my <= r.y2()) {
                return r.tooltipText().isEmpty() ? null : r.tooltipText();
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // Regions are re-registered while the HUD draws, so they always match the latest frame.
        REGIONS.clear();
    }

    /**
     * Screens in which mouse clicks are forwarded to HUD regions via
     * {@link ScreenEvent.MouseButtonPressed.Pre}.  The Panel Picker handles
     * its own clicks and must NOT appear here.
     */
    static boolean hudClicksAllowed(Screen screen) {
        // ChatScreen is included because the cursor is free there, so HUD widgets can be clicked
        // while chatting.
        return screen instanceof HudMenuScreen
                || screen instanceof ChatScreen;
    }

    // ── Screen-open clicks (chat, HUD menu) ───────────────────────────────────

    @SubscribeEvent
    public static void onScreenClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        if (!hudClicksAllowed(Minecraft.getInstance().screen)) return;
        // Cancel only on a hit, so clicks elsewhere still reach the screen.
        if (tryFire(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    // ── In-game clicks (no Screen open) ──────────────────────────────────────
    // MouseHandler.xpos/ypos are raw window pixels.  Regions are stored in
    // guiGraphics.drawString() coordinates which are mouse / guiScale.

    @SubscribeEvent
    public static void onGameplayClick(InputEvent.MouseButton.Pre event) {
        // Only presses count. Releases and other buttons are ignored, so one click sends one
        // payload.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || event.getAction() != GLFW.GLFW_PRESS) return;
        // Screen-open clicks go through onScreenClick. Returning here keeps a click from firing
        // twice.
        if (Minecraft.getInstance().screen != null) return; // handled above
        Minecraft mc = Minecraft.getInstance();
        double guiScale = mc.getWindow().getGuiScale();
        // At GUI scale 3, a raw x of 600 becomes 200 in region space.
        double mx = mc.mouseHandler.xpos() / guiScale;
        double my = mc.mouseHandler.ypos() / guiScale;
        if (tryFire(mx, my)) {
            event.setCanceled(true);
        }
    }

    // ── Common hit-test + send ────────────────────────────────────────────────

    private static boolean tryFire(double mx, double my) {
        for (ClickRegion r : REGIONS) {
            if (mx >= r.x1() && mx <= r.x2() && my >= r.y1() && my <= r.y2()) {
                // Only the first region hit is sent; overlapping regions behind it never fire.
                PacketDistributor.sendToServer(new PanelActionPayload(r.panelId(), r.elementId()));
                ColoScoreboardMod.LOGGER.debug("[{}] Clicked element '{}' in panel '{}'", "coloscoreboard", r.elementId(), r.panelId());
                return true;
            }
        }
        return false;
    }
}
