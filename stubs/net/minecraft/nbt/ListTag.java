// Stand-in for Minecraft's ListTag (Minecraft): an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        if (!list.isEmpty() && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
        return list.add(tag);
    }

    public int size() { return list.size(); }

    /** The element's text, or "" when it is not a string. */
    public String getString(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.getAsString() : "";
    }

    /** The type of the elements; 0 while empty. */
    public int getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public String toString() { return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]")); }
}
