// Stand-in for a timed boss spawner (Pixelmon): next and last spawn times in epoch milliseconds (0 = never spawned).
package com.pixelmonmod.pixelmon.spawning;

public final class LegendarySpawner {
    public long nextSpawnTime, lastSpawnTime;

    public LegendarySpawner(long nextSpawnTime, long lastSpawnTime) {
        this.nextSpawnTime = nextSpawnTime;
        this.lastSpawnTime = lastSpawnTime;
    }
}
