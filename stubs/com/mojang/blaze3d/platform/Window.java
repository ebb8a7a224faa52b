// Stand-in for the game window (Minecraft): a pixel size and a GUI scale, no real window.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The native handle; GLFW.glfwGetKey answers for the one stand-in window whatever it is. */
    public long getWindow() { return 1L; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
