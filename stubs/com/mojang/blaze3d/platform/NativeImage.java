// Stand-in for a decoded image (Minecraft): PNG bytes really decoded with javax.imageio; no GPU, so only the size is kept.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width, height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < 8 || !Arrays.equals(bytes, 0, 8, PNG_SIGNATURE, 0, 8)) {
            throw new IOException("Bad PNG file");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Could not decode PNG");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * Frees nothing in this stub, which holds no pixels; Minecraft's NativeImage releases its
     * native pixel memory here.
     */
    @Override
    public void close() {}
}
