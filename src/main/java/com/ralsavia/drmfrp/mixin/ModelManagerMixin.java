package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.PackCache;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModelManager.class)
public class ModelManagerMixin {

    private static Method drmfrp$apply;

    /**
     * With kept models, skips loading and baking and reuses the preparations PackCache holds.
     */
    @Inject(method = "reload", at = @At("HEAD"), cancellable = true)
    private void drmfrp$cached(
            PreparableReloadListener.SharedState sharedState,
            Executor executor,
            PreparableReloadListener.PreparationBarrier preparationBarrier,
            Executor gameExecutor,
            CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        Object cached = PackCache.cachedModels();
        if (cached == null) return;

        // wait for the barrier, then apply the kept models through the private apply()
        cir.setReturnValue(
                preparationBarrier
                        .wait(cached)
                        .thenAcceptAsync(
                                state -> {
                                    try {
                                        if (drmfrp$apply == null) {
                                            Method m =
                                                    ModelManager.class.getDeclaredMethod("apply", state.getClass());
                                            m.setAccessible(true);
                                            drmfrp$apply = m;
                                        }
                                        drmfrp$apply.invoke(this, state);
                                    } catch (ReflectiveOperationException e) {
                                        throw new IllegalStateException("drmfrp could not apply kept models", e);
                                    }
                                },
                                gameExecutor));
    }

    // hand what vanilla applies to PackCache so a later reload can reuse it.
    // @Coerce keeps this from pinning the Preparations type against the method descriptor.
    @Inject(method = "apply", at = @At("HEAD"))
    private void drmfrp$remember(@Coerce Object preparations, CallbackInfo ci) {
        // Sees every applied preparations, including kept ones re-applied through reflection.
        PackCache.modelsApplied(preparations);
    }

    @Inject(method = "apply", at = @At("RETURN"))
    private void drmfrp$done(@Coerce Object preparations, CallbackInfo ci) {
        // Runs only after apply has returned.
        PackCache.afterModels();
    }
}
