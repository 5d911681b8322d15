package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.EarlyApply;

import net.minecraft.client.resources.server.ServerPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPackManager.class)
public class ServerPackManagerMixin {
    /**
     * After a pack is pushed or server packs are allowed, EarlyApply may show on-disk copies
     * before downloads finish.
     */
    @Inject(method = {"pushPack", "allowServerPacks"}, at = @At("RETURN"))
    private void drmfrp$schedule(CallbackInfo ci) {
        EarlyApply.schedule(this);
    }
}
