// Stand-in for Minecraft's Player (Minecraft): profile, name and permission level shared by server and client players.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
    public UUID getUUID() { return profile.getId(); }
    public Component getName() { return Component.literal(profile.getName()); }
    public abstract boolean hasPermissions(int level);

    public abstract void sendSystemMessage(Component message);
}
