// Stand-in for the GUI draw context (Minecraft): records each draw at its final position so a frame can be printed.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's, this draw context renders nothing: each call appends a line with coordinates
 * already moved by the pose, and describe() returns those lines.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> draws = new ArrayList<>();
    // Active scissor rectangles {x1, y1, x2, y2}; each one is already cut to the one below it.
    private final Deque<float[]> scissors = new ArrayDeque<>();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float ax = pose.x(Math.min(x1, x2)), ay = pose.y(Math.min(y1, y2));
        float bx = pose.x(Math.max(x1, x2)), by = pose.y(Math.max(y1, y2));
        if (clipped(ax, ay, bx, by)) return;
        draws.add("fill " + n(ax) + "," + n(ay) + " " + n(bx) + "," + n(by) + " " + hex(color));
    }

    /**
     * The game's drawString returns the x just past the text; this one returns nothing.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        float ax = pose.x(x), ay = pose.y(y);
        if (clipped(ax, ay, ax + font.width(text) * pose.scaleX(), ay + font.lineHeight * pose.scaleY())) return;
        String scale = pose.scaleX() == 1 && pose.scaleY() == 1 ? "" : " x" + n(pose.scaleX());
        draws.add("text " + n(ax) + "," + n(ay) + " " + hex(color) + " \"" + text + "\"" + (shadow ? " shadow" : "") + scale);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        float ax = pose.x(x), ay = pose.y(y);
        float w = width * pose.scaleX(), h = height * pose.scaleY();
        // Draws only partly inside the scissor are recorded whole, with their unclipped
        // coordinates, where the game cuts them at the edge.
        if (clipped(ax, ay, ax + w, ay + h)) return;
        DynamicTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture);
        draws.add("blit " + texture + " " + n(ax) + "," + n(ay) + " " + n(w) + "x" + n(h)
                + (t != null ? " [" + TextureManager.size(t) + "]" : ""));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        float[] r = {pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2)};
        float[] outer = scissors.peek();
        if (outer != null) {
            r = new float[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]),
                             Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
        draws.add("scissor " + n(r[0]) + "," + n(r[1]) + " " + n(r[2]) + "," + n(r[3]));
    }

    public void disableScissor() {
        scissors.pop();
        draws.add("scissor off");
    }

    /** The frame, one draw per line, then the registered textures if there are any. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (String d : draws) sb.append(d).append('\n');
        String textures = Minecraft.getInstance().getTextureManager().describe();
        if (!textures.isEmpty()) sb.append("textures ").append(textures).append('\n');
        return sb.toString();
    }

    /** Draws wholly outside the scissor rectangle leave nothing on screen. */
    private boolean clipped(float x1, float y1, float x2, float y2) {
        float[] r = scissors.peek();
        return r != null && (x2 <= r[0] || x1 >= r[2] || y2 <= r[1] || y1 >= r[3]);
    }

    private static String n(float v) {
        return Math.abs(v - Math.round(v)) < 0.005f ? String.valueOf(Math.round(v))
                : String.format(Locale.ROOT, "%.2f", v);
    }

    private static String hex(int color) {
        return String.format("#%08X", color);
    }
}
