// Stand-in for a player's Pokédex (Pixelmon): counts and shares of seen and caught species, overall and per region.
package com.pixelmonmod.pixelmon.api.pokedex;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.pokedex.status.PokedexRegistrationStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PokedexStorage {
    private final Set<String> seen = new HashSet<>();
    private final Set<String> caught;

    /** A caught species counts as seen too. */
    public PokedexStorage(Set<String> seen, Set<String> caught) {
        this.seen.addAll(seen);
        this.seen.addAll(caught);
        this.caught = caught;
    }

    private Set<String> of(PokedexRegistrationStatus status) {
        return status == PokedexRegistrationStatus.CAUGHT ? caught : seen;
    }

    private static double share(long count, long size) {
        return size == 0 ? 0 : (double) count / size;
    }

    private int count(List<String> species, Set<String> set) {
        return (int) species.stream().filter(set::contains).count();
    }

    public int countCaught() {
        return caught.size();
    }

    public int countSeen() {
        return seen.size();
    }

    /** Share of the registered dex (distinct species of all regions), 0 to 1. */
    public double getPercentage(PokedexRegistrationStatus status) {
        List<String> dex = Pixelmon.regions.stream().flatMap(r -> r.pokemon().stream()).distinct().toList();
        return share(count(dex, of(status)), dex.size());
    }

    public int getCaughtCount(Region region) {
        return count(region.pokemon(), caught);
    }

    public int getSeenCount(Region region) {
        return count(region.pokemon(), seen);
    }

    public double getPercentage(Region region, PokedexRegistrationStatus status) {
        return share(count(region.pokemon(), of(status)), region.pokemon().size());
    }
}
