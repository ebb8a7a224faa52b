// Stand-in for Minecraft's MinecraftServer (Minecraft): world folder, registries, players, commands, ticks and saving.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldPath;
    private final RegistryAccess registries = new RegistryAccess();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private int tickCount;

    /**
     * This stub has one level, the overworld, whose saved data lives in <world>/data, while
     * Minecraft's server holds every dimension.
     */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldPath.resolve("data"), registries));
    }

    /** Stand-in only: the world folder. */
    public Path getWorldPath() { return worldPath; }
    public RegistryAccess registryAccess() { return registries; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }

    /** The console: permission 4, feedback printed as "[server] text". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", 4, null, this, c -> System.out.println("[server] " + c.getString()));
    }

    /** Stand-in only: one server tick. */
    public void tick() {
        // A tick here only posts Pre and Post around the counter; Minecraft's tick also runs
        // levels, connections and autosaves.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stand-in only: writes dirty saved data. */
    public void saveAll() { overworld.getDataStorage().save(); }
}
