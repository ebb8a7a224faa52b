// Stand-in for Minecraft's ServerPlayer (Minecraft): a connected player on the server; what reaches its game is queued in order.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.pixelmon.api.extensions.PixelmonPlayerExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerPlayer extends Player implements PixelmonPlayerExtension {
    private final MinecraftServer server;
    private final int permissionLevel;
    /** Stand-in only: its game has this mod, so the mod's channels are open to it. */
    public final boolean hasMod;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel, boolean hasMod) {
        super(profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.hasMod = hasMod;
    }

    public MinecraftServer getServer() { return server; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public ServerLevel level() { return server.overworld(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getGameProfile().getName(), permissionLevel, this, server, this::sendSystemMessage);
    }

    /** The launcher's own client shows it in chat; another player's line is printed as "[to name] [chat] text". */
    @Override
    public void sendSystemMessage(Component message) {
        PacketDistributor.toClient(this, () -> {
            if (this == PacketDistributor.client) Minecraft.getInstance().receiveChat(message);
            else System.out.println("[to " + getGameProfile().getName() + "] [chat] " + message.getString());
        });
    }
}
