// Stand-in for Minecraft's AtlasManager: the block and item atlases, loaded from the packs' textures in a
// reload and uploaded once every part of the reload is prepared. Not Minecraft's code.
package net.minecraft.client.resources.model.sprite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public class AtlasManager implements PreparableReloadListener {
    private final Map<Identifier, AtlasEntry> atlasById = new LinkedHashMap<>();
    private int maxMipmapLevels = 4;

    public AtlasManager() {
        // Each atlas here takes every PNG under one folder, unlike Minecraft, which builds each
        // atlas from the sprite sources that its atlas definition file lists.
        atlasById.put(TextureAtlas.LOCATION_BLOCKS, new AtlasEntry(new TextureAtlas(TextureAtlas.LOCATION_BLOCKS), "textures/block"));
        atlasById.put(TextureAtlas.LOCATION_ITEMS, new AtlasEntry(new TextureAtlas(TextureAtlas.LOCATION_ITEMS), "textures/item"));
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlasById.get(id).atlas();
    }

    /** The atlases share nothing with the other parts: each reads the packs in its own load. */
    @Override
    public void prepareSharedState(SharedState sharedState) {}

    @Override
    public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier, Executor gameExecutor) {
        Map<AtlasEntry, CompletableFuture<SpriteLoader.Preparations>> loads = new LinkedHashMap<>();
        atlasById.values().forEach(entry -> loads.put(entry, entry.scheduleLoad(sharedState.resourceManager(), backgroundExecutor, maxMipmapLevels)));
        return CompletableFuture.allOf(loads.values().toArray(CompletableFuture[]::new))
                .thenCompose(done -> barrier.wait(loads))
                .thenAcceptAsync(this::updateSpriteMaps, gameExecutor);
    }

    private void updateSpriteMaps(Map<AtlasEntry, CompletableFuture<SpriteLoader.Preparations>> loads) {
        loads.forEach((entry, load) -> entry.atlas().upload(load.join()));
    }

    record AtlasEntry(TextureAtlas atlas, String directory) {
        CompletableFuture<SpriteLoader.Preparations> scheduleLoad(ResourceManager manager, Executor executor, int maxMipmapLevels) {
            return CompletableFuture.supplyAsync(() -> SpriteLoader.load(manager, directory, maxMipmapLevels), executor);
        }
    }
}
