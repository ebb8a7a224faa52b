// Stand-in for NeoForge's ModList (NeoForge): which mods are loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Set<String> loaded = Set.of();

    public static ModList get() { return INSTANCE; }

    /** Stand-in only: the ids of the loaded mods. */
    public static void setLoaded(Set<String> ids) { loaded = Set.copyOf(ids); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
