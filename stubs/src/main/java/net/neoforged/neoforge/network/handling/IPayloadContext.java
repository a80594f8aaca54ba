// Stand-in for NeoForge 21.1's IPayloadContext: who a payload came from, and the main thread to work on.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server; the client's own player on the client. */
    Player player();

    /** Runs the work on the main thread; the loopback already delivers there, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
