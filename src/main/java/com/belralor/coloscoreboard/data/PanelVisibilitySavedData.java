/*
 * Keeps, for each player UUID, two sets of panel ID strings (disabled and explicitly enabled) and
 * persists them as NBT in the world's saved data. get() fetches the single instance from the
 * overworld data storage, creating it empty or reading it through load() via factory(). setState()
 * replaces a player's sets and marks the data dirty so that save() later writes them. Players with
 * both sets empty are never kept: setState() removes them, save() skips them and load() drops
 * them.
 */
package com.belralor.coloscoreboard.data;

import com.belralor.coloscoreboard.ColoScoreboardMod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side storage for per-player HUD panel visibility settings.
 * Tracks which panels a player has disabled or explicitly enabled.
 * Saved in the overworld's world data.
 */
public class PanelVisibilitySavedData extends SavedData {

    /**
     * Key under which computeIfAbsent stores and looks up this data; changing it makes existing
     * saves unreachable.
     */
    public static final String KEY = "coloscoreboard_panels";

    private static final String TAG_PLAYERS = "players";
    private static final String TAG_DISABLED = "disabled";
    private static final String TAG_EXPLICITLY_ENABLED = "explicitlyEnabled";

    /**
     * Per-player state: disabled panels and explicitly-enabled ghost panels.
     */
    public static final class PlayerState {
        public final Set<String> disabled = new HashSet<>();
        public final Set<String> explicitlyEnabled = new HashSet<>();

        public boolean isEmpty() {
            return disabled.isEmpty() && explicitlyEnabled.isEmpty();
        }
    }

    // UUID → PlayerState
    private final Map<UUID, PlayerState> playerData = new HashMap<>();

    public PanelVisibilitySavedData() {
    }

    // -------------------------------------------------------------------------
    // SavedData factory
    // -------------------------------------------------------------------------

    public static SavedData.Factory<PanelVisibilitySavedData> factory() {
        return new SavedData.Factory<>(
                PanelVisibilitySavedData::new,
                PanelVisibilitySavedData::load,
                null
        );
    }

    public static PanelVisibilitySavedData get(MinecraftServer server) {
        // Returns the same instance on every call for a running server, so changes made through
        // setState persist across calls.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), KEY);
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    /**
     * Returns the disabled panel IDs for a player. Returns an unmodifiable view.
     */
    public Set<String> getDisabled(UUID player) {
        PlayerState state = playerData.get(player);
        // The view wraps the live set, so it shows later setState updates for this player. If
        // setState later removes the player, the view still holds the old contents. A player with
        // no entry gets an immutable empty set.
        return state != null ? Collections.unmodifiableSet(state.disabled) : Set.of();
    }

    /**
     * Returns the explicitly-enabled ghost panel IDs for a player. Returns an unmodifiable view.
     */
    public Set<String> getExplicitlyEnabled(UUID player) {
        PlayerState state = playerData.get(player);
        return state != null ? Collections.unmodifiableSet(state.explicitlyEnabled) : Set.of();
    }

    // -------------------------------------------------------------------------
    // Setter
    // -------------------------------------------------------------------------

    public void setState(UUID player, Set<String> disabled, Set<String> explicitlyEnabled) {
        // Both sets empty means no customisation, so the entry is dropped instead of stored empty;
        // setDirty still runs so the removal gets saved.
        if (disabled.isEmpty() && explicitlyEnabled.isEmpty()) {
            playerData.remove(player);
        } else {
            // An existing state is reused and cleared in place rather than replaced, so views from
            // the getters stay live. The caller's sets are copied and not kept.
            PlayerState state = playerData.computeIfAbsent(player, k -> new PlayerState());
            state.disabled.clear();
            state.disabled.addAll(disabled);
            state.explicitlyEnabled.clear();
            state.explicitlyEnabled.addAll(explicitlyEnabled);
        }
        setDirty();
    }

    // -------------------------------------------------------------------------
    // NBT
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, PlayerState> e : playerData.entrySet()) {
            PlayerState state = e.getValue();
            // Leaves out any state whose sets are both empty, so no empty player entries are
            // written.
            if (state.isEmpty()) continue;
            CompoundTag playerTag = new CompoundTag();
            playerTag.put(TAG_DISABLED, toListTag(state.disabled));
            playerTag.put(TAG_EXPLICITLY_ENABLED, toListTag(state.explicitlyEnabled));
            // Keyed by the UUID's string form, which load parses back with UUID.fromString.
            players.put(e.getKey().toString(), playerTag);
        }
        // The players compound is written even when it holds no entries.
        tag.put(TAG_PLAYERS, players);
        return tag;
    }

    /**
     * Reached only through factory(), which uses it when saved data for KEY already exists.
     */
    private static PanelVisibilitySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PanelVisibilitySavedData data = new PanelVisibilitySavedData();
        // A missing players tag reads as an empty compound, so the loop simply runs zero times.
        CompoundTag players = tag.getCompound(TAG_PLAYERS);
        for (String uuidStr : players.getAllKeys()) {
            try {
                // A key that is not a valid UUID throws IllegalArgumentException, caught below, so
                // only that entry is skipped.
                UUID uuid = UUID.fromString(uuidStr);
                CompoundTag playerTag = players.getCompound(uuidStr);
                Set<String> disabled = fromListTag(playerTag, TAG_DISABLED);
                Set<String> explicitlyEnabled = fromListTag(playerTag, TAG_EXPLICITLY_ENABLED);
                // Applies the same no-empty-entries rule as setState.
                if (!disabled.isEmpty() || !explicitlyEnabled.isEmpty()) {
                    PlayerState state = new PlayerState();
                    state.disabled.addAll(disabled);
                    state.explicitlyEnabled.addAll(explicitlyEnabled);
                    data.playerData.put(uuid, state);
                }
            } catch (IllegalArgumentException e) {
                ColoScoreboardMod.LOGGER.warn(
                        "[{}] Skipping invalid UUID in panel visibility data: {}",
                        "coloscoreboard", uuidStr);
            }
        }
        // The count excludes skipped invalid UUIDs and dropped empty entries.
        ColoScoreboardMod.LOGGER.info(
                "[{}] Loaded panel visibility data for {} player(s).",
                "coloscoreboard", data.playerData.size());
        return data;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static ListTag toListTag(Set<String> ids) {
        ListTag list = new ListTag();
        for (String id : ids) {
            list.add(StringTag.valueOf(id));
        }
        return list;
    }

    private static Set<String> fromListTag(CompoundTag parent, String key) {
        // Asking for string-typed elements yields an empty list when the key is missing or holds
        // another element type, so such data reads as no panels.
        ListTag list = parent.getList(key, Tag.TAG_STRING);
        // Duplicate IDs in the stored list collapse into one set entry.
        Set<String> result = new HashSet<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }
}
