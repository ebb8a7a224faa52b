// Stand-in for a key binding (Minecraft): counts presses of its key until the tick consumes them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = new InputConstants.Key(type, keyCode);
    }

    /** Clicks every registered mapping bound to this key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : Minecraft.getInstance().options.keyMappings) {
            if (m.key.equals(key)) m.clickCount++;
        }
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.type() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
