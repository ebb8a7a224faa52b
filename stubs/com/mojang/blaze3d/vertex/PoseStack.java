// Stand-in for the pose stack (Minecraft): 2D translate and scale only, applied to recorded positions.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    // {scaleX, scaleY, translateX, translateY}: a point p maps to p * scale + translate.
    private float[] pose = {1, 1, 0, 0};
    private final Deque<float[]> saved = new ArrayDeque<>();

    public void pushPose() { saved.push(pose.clone()); }

    public void popPose() { pose = saved.pop(); }

    public void translate(float x, float y, float z) {
        pose[2] += x * pose[0];
        pose[3] += y * pose[1];
    }

    public void scale(float x, float y, float z) {
        pose[0] *= x;
        pose[1] *= y;
    }

    public float x(float x) { return x * pose[0] + pose[2]; }

    public float y(float y) { return y * pose[1] + pose[3]; }

    public float scaleX() { return pose[0]; }

    public float scaleY() { return pose[1]; }
}
