// Stand-in for a one-line text field (Minecraft): typing appends at the end, Backspace deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        changeTo(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeTo(value.substring(0, maxLength));
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    private void changeTo(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) changeTo(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled, and typing appends at the end; Minecraft's EditBox also has a
        // movable cursor, Delete, Home and End, selection and clipboard shortcuts.
        if (!canConsumeInput() || keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) changeTo(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        // The cursor sits at the end, so the tail of a long value is what shows.
        String shown = value + (isFocused() ? "_" : "");
        while (!shown.isEmpty() && font.width(shown) > width - 8) shown = shown.substring(1);
        g.drawString(font, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
