// Stand-in for Minecraft's PreparableReloadListener: a part of the game that prepares its state from the
// packs, waits at the barrier until every part is prepared, then applies it on the game thread.
// Not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    default void prepareSharedState(SharedState sharedState) {}

    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier, Executor gameExecutor);

    record SharedState(ResourceManager resourceManager) {}

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparations);
    }
}
