// Stand-in for the player extension (Pixelmon): a player's bank account and Pokédex; a player without data has empty ones.
package com.pixelmonmod.pixelmon.api.extensions;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.pokedex.PokedexStorage;

import java.math.BigDecimal;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public interface PixelmonPlayerExtension {
    default BankAccount getBankAccountNow() {
        return Pixelmon.BANKS.getOrDefault(((ServerPlayer) this).getUUID(), new BankAccount(BigDecimal.ZERO));
    }

    default PokedexStorage getPokedexNow() {
        return Pixelmon.DEXES.getOrDefault(((ServerPlayer) this).getUUID(), new PokedexStorage(Set.of(), Set.of()));
    }
}
