// Stand-in for Minecraft's HolderLookup (Minecraft): only the Provider type that saved data receives.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
