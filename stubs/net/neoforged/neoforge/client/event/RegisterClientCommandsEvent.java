// Stand-in for RegisterClientCommandsEvent (NeoForge): mods register commands on the client's dispatcher.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return Minecraft.getInstance().clientDispatcher();
    }
}
