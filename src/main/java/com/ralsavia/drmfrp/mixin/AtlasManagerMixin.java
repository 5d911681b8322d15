package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.PackCache;

import java.util.Map;

import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AtlasManager.class)
public class AtlasManagerMixin {

    @Shadow private int maxMipmapLevels;
    @Shadow @Final private Map<Identifier, ?> atlasById;

    /**
     * Runs before any atlas schedules its load, so PackCache knows the resource manager, mip
     * levels and atlas count for this reload.
     */
    @Inject(method = "prepareSharedState", at = @At("HEAD"))
    private void drmfrp$begin(PreparableReloadListener.SharedState sharedState, CallbackInfo ci) {
        PackCache.beginReload(sharedState.resourceManager(), maxMipmapLevels, atlasById.size());
    }

    /**
     * Signalled only after the sprite maps have been updated.
     */
    @Inject(method = "updateSpriteMaps", at = @At("RETURN"))
    private void drmfrp$atlasesDone(CallbackInfo ci) {
        PackCache.atlasesDone();
    }
}
