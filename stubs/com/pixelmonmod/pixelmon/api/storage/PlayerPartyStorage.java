// Stand-in for a player's party (Pixelmon): the party slots and the battle record.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.List;

public final class PlayerPartyStorage {
    public static final class BattleStats {
        private final int wins, losses;

        BattleStats(int wins, int losses) {
            this.wins = wins;
            this.losses = losses;
        }

        public int getWins() {
            return wins;
        }

        public int getLosses() {
            return losses;
        }
    }

    private final List<Pokemon> slots;
    public final BattleStats stats;

    public PlayerPartyStorage(List<Pokemon> slots, int wins, int losses) {
        this.slots = slots;
        this.stats = new BattleStats(wins, losses);
    }

    /** An empty slot, or one past the listed ones, is null. */
    public Pokemon get(int slot) {
        return slot < slots.size() ? slots.get(slot) : null;
    }
}
