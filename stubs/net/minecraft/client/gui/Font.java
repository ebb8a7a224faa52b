// Stand-in for the text renderer (Minecraft): a fixed advance per character, formatting codes take no space.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else n++;
        }
        return n * CHAR_WIDTH;
    }
}
