// Stand-in for the texture registry (Minecraft): which locations have a texture, shown in the frame print.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> byPath = new LinkedHashMap<>();

    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation location) {
        DynamicTexture old = byPath.remove(location);
        if (old != null) old.close();
    }

    /**
     * Unregistered locations give null in this stub; Minecraft instead loads and registers a
     * texture for them.
     */
    public DynamicTexture getTexture(ResourceLocation location) {
        return byPath.get(location);
    }

    /** "ns:path WxH, ..." for every registered texture. */
    public String describe() {
        StringJoiner j = new StringJoiner(", ");
        byPath.forEach((rl, t) -> j.add(rl + " " + size(t)));
        return j.toString();
    }

    public static String size(DynamicTexture t) {
        return t.getPixels().getWidth() + "x" + t.getPixels().getHeight();
    }
}
