// Stand-in for a Pokédex region (Pixelmon): its generation and species; the regions form a registry.
package com.pixelmonmod.pixelmon.api.pokedex;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record Region(int generationId, List<String> pokemon) {
    public static final ResourceKey<Registry<Region>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pixelmon", "region"));
}
