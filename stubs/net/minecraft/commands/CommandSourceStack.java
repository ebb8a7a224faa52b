// Stand-in for Minecraft's CommandSourceStack (Minecraft): who runs a command, with what permission, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final String name;
    private final int permission;
    @Nullable private final ServerPlayer player;
    @Nullable private final MinecraftServer server;
    private final Consumer<Component> feedback;

    public CommandSourceStack(String name, int permission, @Nullable ServerPlayer player,
                              @Nullable MinecraftServer server, Consumer<Component> feedback) {
        this.name = name;
        this.permission = permission;
        this.player = player;
        this.server = server;
        this.feedback = feedback;
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public String getTextName() { return name; }
    @Nullable public MinecraftServer getServer() { return server; }
    @Nullable public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Feedback to the source; with broadcastToOps the other operators online see "[name: text]" too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component msg = message.get();
        feedback.accept(msg);
        // No game rules are read here, unlike Minecraft, where sendCommandFeedback and
        // logAdminCommands decide whether operators and the server console get the notice.
        if (!broadcastToOps || server == null) return;
        Component note = Component.literal("[" + name + ": " + msg.getString() + "]");
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && op.hasPermissions(2)) op.sendSystemMessage(note);
        }
    }

    public void sendFailure(Component message) { feedback.accept(message); }
}
