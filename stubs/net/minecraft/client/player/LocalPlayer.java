// Stand-in for the client's own player (Minecraft): its connection and the permission level the server gave it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Set by Minecraft.connect. */
    public ClientPacketListener connection;
    private int permissionLevel;

    public LocalPlayer(GameProfile profile) {
        super(profile);
    }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    public int permissionLevel() { return permissionLevel; }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** A message from the client itself: shown in chat directly, not as one received from the server. */
    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.log("[chat] " + message.getString());
    }
}
