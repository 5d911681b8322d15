package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.Config;
import com.ralsavia.drmfrp.EarlyApply;
import com.ralsavia.drmfrp.LastPacks;
import com.ralsavia.drmfrp.PackCache;
import com.ralsavia.drmfrp.PackFingerprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.PackReloadConfig;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets server packs be reused across launches and reloads: preload the last server's packs, show
 * on-disk copies early, and skip a reload when the same set is already applied.
 */
@Mixin(DownloadedPackSource.class)
public class DownloadedPackSourceMixin implements EarlyApply.Target {

    private static final Logger LOGGER = LoggerFactory.getLogger("drmfrp");

    @Shadow private RepositorySource packSource;
    @Shadow private PackReloadConfig.Callbacks pendingReload;
    @Shadow @Final private Minecraft minecraft;
    @Shadow @Final private ServerPackManager manager;

    private static Path drmfrp$lastPacksFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("drmfrp-last-packs.txt");
    }

    /**
     * drmfrp$early is taken by the next startReload; drmfrp$earlyPending stays until a failure
     * handler can fail it.
     */
    @Unique private static CompletableFuture<Void> drmfrp$early = null;
    @Unique private static CompletableFuture<Void> drmfrp$earlyPending = null;
    @Unique private static boolean drmfrp$earlyActive = false;
    @Unique private static boolean drmfrp$preloaded = false;
    @Unique private static List<PackReloadConfig.IdAndPath> drmfrp$toSave = null;

    @Shadow private List<Pack> loadRequestedPacks(List<PackReloadConfig.IdAndPath> packsToLoad) {
        throw new AssertionError();
    }

    @Shadow private static RepositorySource configureSource(List<Pack> packsToMakeAvailable) {
        throw new AssertionError();
    }

    /**
     * Swaps in the last server's packs before the first reload, so they load with the startup
     * reload. Any failure only logs and keeps vanilla's source.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void drmfrp$preloadLastPacks(
        Minecraft minecraft,
        Path packDir,
        GameConfig.UserData userData,
        CallbackInfo ci
    ) {
        Config.load();
        if (!Config.enabled || !Config.preloadLastServerPacks) {
            return;
        }

        try {
            List<PackReloadConfig.IdAndPath> last = LastPacks.load(drmfrp$lastPacksFile());
            if (last.isEmpty()) {
                return;
            }

            PackCache.rememberHashes(last);
            packSource = configureSource(loadRequestedPacks(last));
            PackFingerprint.remember(PackFingerprint.of(last));
            // Lets a failed reload drop these packs and delete the saved list.
            drmfrp$preloaded = true;
            LOGGER.info("[drmfrp] loading {} pack(s) from the last server at startup", last.size());
        } catch (Exception e) {
            LOGGER.warn("[drmfrp] could not preload the last server's packs", e);
        }
    }

    @Shadow private void startReload(PackReloadConfig.Callbacks callbacks) {
        throw new AssertionError();
    }

    @Override
    public boolean drmfrp$applyEarly(List<PackReloadConfig.IdAndPath> packs) {
        // A reload is already pending, so no early reload is started.
        if (pendingReload != null) {
            return false;
        }

        List<String> fingerprints = PackFingerprint.of(packs);
        // A set equal to the applied one needs no early reload either.
        if (!PackFingerprint.allHashed(fingerprints) || fingerprints.equals(PackFingerprint.applied())) {
            // without hashes a later skip has nothing to match against, so don't start early
            return false;
        }

        List<Pack> loaded = loadRequestedPacks(packs);
        if (loaded == null) {
            return false;
        }

        // Recorded before the reload, so the server's later startReload sees the same fingerprints
        // and can skip.
        PackFingerprint.remember(fingerprints);
        PackCache.rememberHashes(packs);
        PackCache.markServerReload();
        packSource = configureSource(loaded);
        drmfrp$preloaded = false;

        drmfrp$earlyActive = true;
        LOGGER.info("[drmfrp] showing {} pack(s) from disk while the server's copy downloads", packs.size());
        CompletableFuture<Void> done = new CompletableFuture<>();
        drmfrp$early = done;
        drmfrp$earlyPending = done;
        // done completes only on success; on failure, drmfrp$forgetAfterFailure completes it
        // exceptionally through drmfrp$earlyPending.
        minecraft.reloadResourcePacks().thenRun(() -> done.complete(null));
        return true;
    }

    @Inject(method = "startReload", at = @At("HEAD"), cancellable = true)
    private void drmfrp$skipUnchangedReload(PackReloadConfig.Callbacks callbacks, CallbackInfo ci) {
        if (!Config.enabled) return;

        // remember where each server pack came from and where it lies on disk
        for (PackReloadConfig.IdAndPath p : callbacks.packsToLoad()) {
            String url = EarlyApply.urlOf(manager, p.id());
            // Local file: packs are not recorded.
            if (url != null && !url.startsWith("file:")) {
                EarlyApply.rememberUrl(url, p.path());
            }
        }

        // consume the early-reload state before anything below can fail, so it never dangles
        // into the next ordinary reload
        CompletableFuture<Void> early = drmfrp$early;
        drmfrp$early = null;
        boolean wasEarly = drmfrp$earlyActive;
        drmfrp$earlyActive = false;

        List<String> incoming;
        try {
            incoming = PackFingerprint.of(callbacks.packsToLoad());
        } catch (Exception e) {
            // fall back to vanilla's reload if the fingerprints can't be computed
            LOGGER.warn("[drmfrp] could not read the pack list, letting vanilla reload", e);
            return;
        }

        // An early reload followed by an empty pack list is never skipped; vanilla reloads to the
        // empty set.
        boolean earlyFailed = wasEarly && incoming.isEmpty();
        if (!earlyFailed && PackFingerprint.canSkip(incoming)) {
            LOGGER.info("[drmfrp] same {} pack(s) already applied, skipping reload", PackFingerprint.applied().size());
            ci.cancel();
            // fire onSuccess exactly once: now, or after the early reload finishes;
            // if the early reload failed, run the normal reload instead
            if (early != null && !early.isDone()) {
                // The early reload is still running: onSuccess waits for it on the client thread.
                // On failure startReload runs again with the same callbacks, and finds the early
                // state already cleared.
                early.whenComplete((result, failure) -> minecraft.execute(() -> {
                    if (failure == null) drmfrp$finishEarly(callbacks, wasEarly);
                    else startReload(callbacks);
                }));
            } else {
                drmfrp$finishEarly(callbacks, wasEarly);
            }
            return;
        }

        // the set really changed (or the early reload failed): let vanilla reload
        LOGGER.info("[drmfrp] pack set changed ({} -> {}), reloading",
            PackFingerprint.applied().size(), incoming.size());
        PackCache.rememberHashes(callbacks.packsToLoad());
        PackCache.markServerReload();
        PackFingerprint.remember(incoming);
        drmfrp$preloaded = false;
        // Only a non-empty, fully hashed set is kept; onReloadSuccess writes it.
        drmfrp$toSave = !incoming.isEmpty() && PackFingerprint.allHashed(incoming)
            ? List.copyOf(callbacks.packsToLoad()) : null;
    }

    @Unique
    private void drmfrp$finishEarly(PackReloadConfig.Callbacks callbacks, boolean wasEarly) {
        if (wasEarly) {
            try {
                LastPacks.save(drmfrp$lastPacksFile(), callbacks.packsToLoad());
            } catch (Exception e) {
                LOGGER.warn("[drmfrp] could not remember these packs for next launch", e);
            }
        }
        callbacks.onSuccess();
    }

    @Inject(method = "onReloadSuccess", at = @At("HEAD"))
    private void drmfrp$saveAfterSuccess(CallbackInfo ci) {
        // Taken and cleared first, so a stale list is never saved by a later success.
        List<PackReloadConfig.IdAndPath> packs = drmfrp$toSave;
        drmfrp$toSave = null;
        // Nothing is saved when no reload is pending or startReload chose not to keep the list.
        if (pendingReload == null || packs == null) {
            return;
        }

        try {
            LastPacks.save(drmfrp$lastPacksFile(), packs);
        } catch (Exception e) {
            LOGGER.warn("[drmfrp] could not remember these packs for next launch", e);
        }
    }

    @Inject(method = {"onRecovery", "onRecoveryFailure"}, at = @At("HEAD"))
    private void drmfrp$forgetAfterFailure(CallbackInfo ci) {
        drmfrp$toSave = null;

        // after a failed reload, anything this mod cached or fingerprinted from the server's packs
        // is not guaranteed to describe what is loaded now
        PackCache.clear();
        PackFingerprint.forget();

        CompletableFuture<Void> pending = drmfrp$earlyPending;
        // Failing it makes a deferred skip run startReload instead of onSuccess.
        if (pending != null && !pending.isDone()) {
            pending.completeExceptionally(new IllegalStateException("the packs shown early failed to load"));
        }

        // drop the packs shown early so later reloads don't assume they are loaded
        if (pendingReload == null && drmfrp$earlyActive) {
            drmfrp$earlyActive = false;
            packSource = configureSource(List.of());
            LOGGER.warn("[drmfrp] the packs shown early failed to load; dropped them");
        }

        // same for the packs preloaded at startup; also forget the saved list so the next launch
        // doesn't try them again
        if (pendingReload == null && drmfrp$preloaded) {
            drmfrp$preloaded = false;
            packSource = configureSource(List.of());
            try {
                Files.deleteIfExists(drmfrp$lastPacksFile());
            } catch (Exception ignored) {
            }
            LOGGER.warn("[drmfrp] the last server's packs failed to load at startup; dropped them");
        }
    }
}
