// Stand-in for NeoForge's IPayloadContext (NeoForge): the receiving side's view of a payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The sender on the server side, the local player on the client side. */
    Player player();

    /** Everything runs on one thread here, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
