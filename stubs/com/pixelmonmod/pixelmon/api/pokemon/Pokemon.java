// Stand-in for a Pokémon (Pixelmon): species, level, health and egg flag, as read from pixelmon.json.
package com.pixelmonmod.pixelmon.api.pokemon;

import net.minecraft.network.chat.Component;

public final class Pokemon {
    private String species = "";
    private int level, hp, maxHp;
    private boolean egg;

    public Component getDisplayName() {
        return Component.literal(species);
    }

    public int getPokemonLevel() {
        return level;
    }

    public int getHealth() {
        return hp;
    }

    public int getMaxHealth() {
        return maxHp;
    }

    public boolean isEgg() {
        return egg;
    }
}
