/*
 * Reads and writes one JSON file per subclass, at the path given to the constructor, using Gson.
 * load first calls ensureDefaultFile, which writes defaults() through write with defaultsType()
 * only when the file is missing, then parses the file with the caller's type. Read and syntax
 * failures are logged and turned into null, so callers must treat null as "keep what you had", as
 * HudConfig.reload does.
 */
package com.belralor.coloscoreboard.config;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Base class for JSON config files.
 *
 * <p>If the file does not exist, it is written from the value returned by
 * {@link #defaults()}; all sub-classes supply their own default-value method.
 */
public abstract class JsonConfig<T> {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson that leaves out {@link ServerOnly} fields when serializing.
     */
    public static final Gson CLIENT_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Reflection only sees the ServerOnly annotation if it is retained at runtime,
                    // and this strategy applies only to serialization.
                    return f.getAnnotation(ServerOnly.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // Filtering happens per field; no whole class is excluded.
                    return false;
                }
            })
            .create();

    private final Path path;

    protected JsonConfig(Path path) {
        this.path = path;
    }

    protected T load(Type type) {
        ensureDefaultFile();
        try (Reader reader = Files.newBufferedReader(path)) {
            T result = GSON.fromJson(reader, type);
            // Gson returns null for an empty file, so null still reaches the caller here.
            if (result == null) {
                ColoScoreboardMod.LOGGER.warn("[{}] {} parsed as null — check file contents.",
                        "coloscoreboard", path.getFileName());
            }
            return result;
        } catch (IOException e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to read {}: {}",
                    "coloscoreboard", path.getFileName(), e.getMessage());
            return null;
        } catch (JsonSyntaxException e) {
            ColoScoreboardMod.LOGGER.error("[{}] Syntax error in {}: {}",
                    "coloscoreboard", path.getFileName(), e.getMessage());
            return null;
        }
    }

    protected void write(T value, Type type) {
        try {
            // Parent folders are created first so the writer does not fail on a fresh config
            // directory.
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            ColoScoreboardMod.LOGGER.error("[{}] Could not create config directory for {}: {}",
                    "coloscoreboard", path.getFileName(), e.getMessage());
            return;
        }
        // The default open options truncate an existing file, so its whole content is replaced.
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(value, type, writer);
            ColoScoreboardMod.LOGGER.info("[{}] Wrote default config: {}",
                    "coloscoreboard", path);
        } catch (IOException e) {
            ColoScoreboardMod.LOGGER.error("[{}] Failed to write {}: {}",
                    "coloscoreboard", path.getFileName(), e.getMessage());
        }
    }

    protected abstract T defaults();

    /** Returns the {@link Type} used to serialise {@link #defaults()}. */
    protected abstract Type defaultsType();

    /** If the file does not yet exist, write it from the default value. */
    private void ensureDefaultFile() {
        // An existing file, even a malformed one, is never overwritten with defaults.
        if (Files.exists(path)) return;
        T def = defaults();
        // With null defaults nothing is written, and load then fails on the missing file and
        // returns null.
        if (def != null) write(def, defaultsType());
    }
}
