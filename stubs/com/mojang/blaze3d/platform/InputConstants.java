// Stand-in for InputConstants (Minecraft): key types and keys.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }

    public record Key(Type type, int value) {
        public int getValue() { return value; }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return new Key(Type.KEYSYM, keyCode);
    }
}
