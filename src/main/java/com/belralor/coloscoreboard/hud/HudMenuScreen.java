package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.network.ClosePanelPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Opened by HudClientHandler while an enabled panel captures the mouse. It frees the cursor so
 * the panels' elements and links can be clicked (PanelClickHandler and HyperlinkRenderer route
 * those clicks), and draws nothing itself, so the HUD stays visible behind it.
 */
public class HudMenuScreen extends Screen {

    /** Ids of the enabled panels whose config captures the mouse. */
    private final List<String> panelIds;

    public HudMenuScreen(List<String> panelIds) {
        super(Component.literal("ColoScoreboard"));
        this.panelIds = List.copyOf(panelIds);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // No dimmed backdrop: the panels behind this screen are what the player clicks.
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key mappings are not clicked while a screen is open, so the mod's keys are passed on
        // here; onClientTick then opens the editor, picker or creator from this menu.
        for (KeyMapping key : List.of(ClientSetup.HUD_EDIT_KEY, ClientSetup.HUD_PANELS_KEY, ClientSetup.HUD_CREATOR_KEY)) {
            if (key.matches(keyCode, scanCode)) {
                KeyMapping.click(InputConstants.getKey(keyCode, scanCode));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Escape closes the captured panels: the server hides each one for this player. Being
     * replaced by another screen goes through removed() instead and closes nothing.
     */
    @Override
    public void onClose() {
        for (String id : panelIds) {
            PacketDistributor.sendToServer(new ClosePanelPayload(id));
        }
        super.onClose();
    }
}
