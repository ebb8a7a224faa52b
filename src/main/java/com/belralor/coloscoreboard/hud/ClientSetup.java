package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.config.ClientChatFilterConfig;
import com.belralor.coloscoreboard.config.PersonalHudConfig;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side setup on the MOD bus: keybindings and startup work.
 *
 * Key assignments:
 *   F8    : HUD layout edit mode
 *   MINUS : HUD toggle
 *   F9    : Panel visibility management
 *   F10   : HUD panel creator
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    // F8 (GLFW 297): HUD layout edit mode.
    public static final KeyMapping HUD_EDIT_KEY = new KeyMapping(
            "key.coloscoreboard.hud_layout_edit",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.coloscoreboard"
    );

    // MINUS (GLFW 45): HUD toggle.
    public static final KeyMapping HUD_TOGGLE_KEY = new KeyMapping(
            "key.coloscoreboard.hud_toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_MINUS,
            "key.categories.coloscoreboard"
    );

    // F9 (GLFW 298): panel visibility management.
    public static final KeyMapping HUD_PANELS_KEY = new KeyMapping(
            "key.coloscoreboard.hud_panels",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F9,
            "key.categories.coloscoreboard"
    );

    // F10 (GLFW 299): HUD panel creator.
    public static final KeyMapping HUD_CREATOR_KEY = new KeyMapping(
            "key.coloscoreboard.hud_creator",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F10,
            "key.categories.coloscoreboard"
    );

    private ClientSetup() {}

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // A mapping must be registered here to appear in the controls screen and have its binding
        // saved with the game options.
        event.register(HUD_EDIT_KEY);
        event.register(HUD_TOGGLE_KEY);
        event.register(HUD_PANELS_KEY);
        event.register(HUD_CREATOR_KEY);
    }

    /**
     * Runs once at client startup, before any world is joined.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Load persisted personal panel config from disk
        PersonalHudConfig.load();
        // Load the persisted client chat filter config.
        ClientChatFilterConfig.load();
    }
}
