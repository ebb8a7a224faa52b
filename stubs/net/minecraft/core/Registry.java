// Stand-in for Minecraft's Registry (Minecraft): the entries of one registry.
package net.minecraft.core;

import java.util.stream.Stream;

public interface Registry<T> {
    Stream<T> stream();
}
