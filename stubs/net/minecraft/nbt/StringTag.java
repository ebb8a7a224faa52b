// Stand-in for Minecraft's StringTag (Minecraft): a string NBT value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    public String getAsString() { return data; }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public String toString() {
        // Always double-quoted here; Minecraft may pick single quotes.
        return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
