// Stand-in for the "open this link?" dialog (Minecraft): prints the link; Open hands it to the platform, Cancel goes back.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final URI uri;
    private final boolean trusted;

    private ConfirmLinkScreen(Screen lastScreen, URI uri, boolean trusted) {
        super(Component.literal("Open link?"));
        this.lastScreen = lastScreen;
        this.uri = uri;
        this.trusted = trusted;
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
        Minecraft.log("[link] confirm " + uri);
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, uri, trusted));
    }

    @Override
    protected void init() {
        // Only Open and Cancel are offered; Minecraft's dialog also has a button that copies the
        // link to the clipboard.
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> {
            Util.getPlatform().openUri(uri);
            onClose();
        }).bounds(width / 2 - 102, height / 2 + 20, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 2, height / 2 + 20, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);
        g.drawCenteredString(font, title.getString(), width / 2, height / 2 - 30, 0xFFFFFFFF);
        g.drawCenteredString(font, uri.toString(), width / 2, height / 2 - 15, 0xFFFFFFFF);
        if (!trusted) {
            g.drawCenteredString(font, "Never open links from people that you don't trust!",
                    width / 2, height / 2, 0xFFFF5555);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
