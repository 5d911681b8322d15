package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.PackCache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.resources.model.sprite.AtlasManager$AtlasEntry")
public class AtlasEntryMixin {

    @Shadow @Final private TextureAtlas atlas;

    /**
     * When PackCache holds preparations for this atlas, hand them back as a completed future and
     * cancel, so the sprites are not loaded again. A null leaves the normal load running.
     */
    @Inject(method = "scheduleLoad", at = @At("HEAD"), cancellable = true)
    private void drmfrp$cached(
            ResourceManager resourceManager,
            Executor executor,
            int maxMipmapLevels,
            CallbackInfoReturnable<CompletableFuture<SpriteLoader.Preparations>> cir) {
        SpriteLoader.Preparations cached = PackCache.cachedPreparations(atlas.location());
        if (cached != null) {
            cir.setReturnValue(CompletableFuture.completedFuture(cached));
        }
    }
}
