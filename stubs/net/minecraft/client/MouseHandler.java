// Stand-in for the mouse (Minecraft): cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos, ypos;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    void setPos(double x, double y) { xpos = x; ypos = y; }
}
