package com.belralor.coloscoreboard.hud;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A minimal text-entry screen. Renders a prompt label plus an EditBox, and
 * passes the typed string to {@code onConfirm}.
 * <p>
 * The caller passes a {@code parent} screen to return to on cancel.
 */
public class TextPromptScreen extends Screen {

    private static final int BOX_W  = 400;
    private static final int BOX_H  = 20;

    private final Screen          parent;
    private final String          label;
    private final String          initial;
    private final Consumer<String> onConfirm;

    private EditBox inputBox;

    /**
     * @param parent   screen to return to on cancel (may be {@code null} → game)
     * @param label    prompt text shown above the box
     * @param initial  pre-filled value
     * @param onConfirm called with the typed string on Enter / Confirm button
     */
    public TextPromptScreen(Screen parent, String label, String initial, Consumer<String> onConfirm) {
        super(Component.literal(label));
        this.parent     = parent;
        this.label      = label;
        this.initial    = initial;
        this.onConfirm  = onConfirm;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Centred horizontally; on screens narrower than BOX_W, bx goes negative.
        int bx = (width - BOX_W) / 2;
        int by = height / 2 - BOX_H / 2;

        inputBox = new EditBox(font, bx, by, BOX_W, BOX_H, Component.literal(label));
        // Set before setValue so an over-long initial value is cut to 1024 characters.
        inputBox.setMaxLength(1024);
        inputBox.setValue(initial);
        inputBox.setFocused(true);
        addRenderableWidget(inputBox);
        // Focuses the screen as well as the widget, so keystrokes reach the box immediately.
        setFocused(inputBox);

        int btnY = by + BOX_H + 18;
        // Confirm does not close the screen; onConfirm must change screens if that is wanted.
        addRenderableWidget(Button.builder(Component.literal("Confirm"),
                        b -> onConfirm.accept(inputBox.getValue()))
                .bounds(width / 2 - 82, btnY, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                        b -> onClose())
                .bounds(width / 2 + 2, btnY, 80, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // no-op: render() draws its own backdrop, which the label and hint sit on
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Drawn before super.render so the widgets appear over the dimmed backdrop.
        g.fill(0, 0, width, height, 0xCC000000);
        // Label above the EditBox
        g.drawCenteredString(font, "§b" + label,
                width / 2, height / 2 - BOX_H - 10, 0xFFFFFFFF);
        // Hint below
        g.drawCenteredString(font, "§7Enter to confirm · Esc to cancel",
                width / 2, height / 2 + BOX_H / 2 + 6, 0xFF666666);
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW key codes, handled before super so Enter never reaches the widgets. This path also
        // leaves the screen open.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            onConfirm.accept(inputBox.getValue());
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // A null parent closes back to the game.
        Minecraft.getInstance().setScreen(parent);
    }
}
