package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.PackCache;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureAtlas.class)
public class TextureAtlasMixin {

    // let PackCache keep the loaded set's state and attach a kept one; an attached atlas is not uploaded again
    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void drmfrp$reattach(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        if (PackCache.beforeUpload((TextureAtlas) (Object) this, preparations)) {
            ci.cancel();
        }
    }
}
