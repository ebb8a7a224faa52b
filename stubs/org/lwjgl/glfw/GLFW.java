// Stand-in for GLFW (LWJGL): the key, button and modifier codes used, and glfwGetKey answered from the stand-in window's keyboard state.
package org.lwjgl.glfw;

import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_MOD_SHIFT = 1, GLFW_MOD_CONTROL = 2, GLFW_MOD_ALT = 4;
    public static final int GLFW_KEY_MINUS = 45;
    public static final int GLFW_KEY_H = 72, GLFW_KEY_T = 84, GLFW_KEY_Y = 89, GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258, GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_F8 = 297, GLFW_KEY_F9 = 298, GLFW_KEY_F10 = 299;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341, GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345, GLFW_KEY_RIGHT_ALT = 346;

    private GLFW() {}

    public static int glfwGetKey(long window, int key) {
        return Minecraft.getInstance().isKeyDown(key) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
