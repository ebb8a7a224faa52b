// Stand-in for NeoForge's FMLPaths (NeoForge): folders under the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Stand-in only: the launcher's game folder. */
    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path get() { return gameDir.resolve(relative); }
}
