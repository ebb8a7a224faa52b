// Stand-in for Minecraft's TagParser (Minecraft): reads SNBT text (compounds, lists, quoted or bare strings) back into tags.
package net.minecraft.nbt;

public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        p.ws();
        if (!(tag instanceof CompoundTag c) || p.i != text.length()) throw new IllegalArgumentException("Expected one compound tag");
        return c;
    }

    private Tag value() {
        ws();
        if (next('{')) {
            CompoundTag tag = new CompoundTag();
            if (!next('}')) {
                do {
                    ws();
                    String key = string();
                    expect(':');
                    tag.put(key, value());
                } while (next(','));
                expect('}');
            }
            return tag;
        }
        if (next('[')) {
            ListTag list = new ListTag();
            if (!next(']')) {
                do list.add(value()); while (next(','));
                expect(']');
            }
            return list;
        }
        // Every bare value becomes a string here, so 5 or true stay text, and single quotes fail;
        // Minecraft reads numbers, booleans and typed arrays into their own tags.
        return StringTag.valueOf(string());
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        if (next('"')) {
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                b.append(c == '\\' ? s.charAt(i++) : c);
            }
            i++;
        } else {
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) b.append(s.charAt(i++));
            if (b.isEmpty()) throw new IllegalArgumentException("Expected a value at " + i);
        }
        return b.toString();
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean next(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + i);
    }
}
