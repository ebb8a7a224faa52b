// Stand-in for a Pokédex entry status (Pixelmon).
package com.pixelmonmod.pixelmon.api.pokedex.status;

public enum PokedexRegistrationStatus { SEEN, CAUGHT }
