// Stand-in for Minecraft's DimensionDataStorage (Minecraft): loads, caches and saves saved data as SNBT text in <world>/data/<key>.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dir;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dir, HolderLookup.Provider registries) {
        this.dir = dir;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String key) {
        SavedData cached = cache.get(key);
        if (cached != null) return (T) cached;
        T data = null;
        Path file = dir.resolve(key);
        if (Files.exists(file)) {
            try {
                data = factory.deserializer().apply(TagParser.parseTag(Files.readString(file)), registries);
            } catch (IOException | RuntimeException e) {
                LogUtils.getLogger().error("Error loading saved data: {}", key, e);
            }
        }
        if (data == null) data = factory.constructor().get();
        cache.put(key, data);
        return data;
    }

    /** Stand-in only: writes every dirty entry. */
    public void save() {
        cache.forEach((key, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(dir);
                // Minecraft writes compressed binary NBT to <key>.dat, but this stub writes SNBT
                // text to a file named just <key>.
                Files.writeString(dir.resolve(key), data.save(new CompoundTag(), registries).toString() + "\n");
            } catch (IOException e) {
                // Minecraft logs a failed write and goes on, but this stub throws, which stops
                // forEach, so this entry and any later dirty ones stay unsaved and dirty.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
