// Stand-in for Minecraft's NBT Tag (Minecraft): the string, list and compound tags saved data uses; toString() is SNBT text.
package net.minecraft.nbt;

public interface Tag {
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    byte getId();
}
