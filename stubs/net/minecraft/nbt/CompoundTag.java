// Stand-in for Minecraft's CompoundTag (Minecraft): named NBT values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public Set<String> getAllKeys() { return tags.keySet(); }

    /** The compound under key, or a new empty one (not stored) when absent or another type. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key if its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.size() == 0 || l.getElementType() == type)) return l;
        return new ListTag();
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> StringTag.valueOf(e.getKey()) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
