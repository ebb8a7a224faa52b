// Stand-in for the client's connection to the server (Minecraft): sends a command straight to the server.
package net.minecraft.client.multiplayer;

import java.util.function.Predicate;

public class ClientPacketListener {
    private final Predicate<String> serverCommand;

    public ClientPacketListener(Predicate<String> serverCommand) {
        this.serverCommand = serverCommand;
    }

    /** The command without its leading '/'. */
    public void sendCommand(String command) {
        serverCommand.test(command);
    }
}
