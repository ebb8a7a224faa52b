// Stand-in for Minecraft's RegistryAccess (Minecraft): the server's registries, filled by the stand-ins.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, List<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        List<T> entries = (List<T>) registries.get(key);
        if (entries == null) throw new IllegalStateException("Missing registry: " + key.location());
        return entries::stream;
    }

    /** Stand-in only: sets (replaces) a registry's entries. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, List<T> entries) {
        registries.put(key, List.copyOf(entries));
    }
}
