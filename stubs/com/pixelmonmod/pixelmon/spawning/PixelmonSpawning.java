// Stand-in for the spawning hub (Pixelmon): the legendary and mega-boss spawners, null when absent.
package com.pixelmonmod.pixelmon.spawning;

public final class PixelmonSpawning {
    public static LegendarySpawner legendarySpawner, megaBossSpawner;

    private PixelmonSpawning() {}
}
