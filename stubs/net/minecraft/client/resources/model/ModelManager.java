// Stand-in for Minecraft's ModelManager: the models that the packs' model files give, gathered in a
// reload and applied once every part of the reload is prepared. Not Minecraft's code.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager implements PreparableReloadListener {
    private List<Identifier> models = List.of();

    public List<Identifier> getModels() {
        return models;
    }

    @Override
    public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> load(sharedState.resourceManager()), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(this::apply, gameExecutor);
    }

    private static ReloadState load(ResourceManager manager) {
        List<Identifier> models = new ArrayList<>();
        // Only lists the ids of model files without reading them, unlike Minecraft's ModelManager,
        // which parses and bakes the models.
        manager.listPacks().forEach(pack -> pack.listResources(PackType.CLIENT_RESOURCES, "minecraft", "models", (id, resource) -> models.add(id)));
        return new ReloadState(List.copyOf(models));
    }

    private void apply(ReloadState state) {
        models = state.models();
    }

    private record ReloadState(List<Identifier> models) {}
}
