// Stand-in for Minecraft's client: the game dir, screens, the game thread's queue and tick, and the resource
// reload, which opens the packs, prepares every part (atlases before models), lets them apply once all are
// prepared, and recovers from a failed reload by one more without the failed server packs. Not Minecraft's code.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final File gameDirectory;
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager();
    private final DownloadedPackSource downloadedPackSource;
    private List<PackResources> openPacks = List.of();

    public Minecraft(GameConfig config) {
        instance = this;
        gameDirectory = config.gameDirectory();
        downloadedPackSource = new DownloadedPackSource(this, gameDirectory.toPath().resolve("downloads"), config.user());
        reloadResourcePacks();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return downloadedPackSource;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ResourceManager getResourceManager() {
        return openPacks::stream;
    }

    /** Queues a task for the game thread, which runs it at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        downloadedPackSource.tick();
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init();
    }

    /**
     * The reload runs entirely on the calling thread, and the method returns an already completed
     * (or failed) future. In Minecraft, the reload runs on worker threads and its future completes
     * later, so here the reload and any recovery reload have finished by the time this returns.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        try {
            reload();
        } catch (RuntimeException failure) {
            downloadedPackSource.onRecovery();
            try {
                reload();
            } catch (RuntimeException recoveryFailure) {
                downloadedPackSource.onRecoveryFailure();
                return CompletableFuture.failedFuture(recoveryFailure);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    private void reload() {
        List<Pack> packs = new ArrayList<>();
        downloadedPackSource.createRepositorySource().loadPacks(packs::add);
        openPacks.forEach(PackResources::close);
        openPacks = packs.stream().map(Pack::open).toList();
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(getResourceManager());
        List<PreparableReloadListener> listeners = List.of(atlasManager, modelManager);
        listeners.forEach(listener -> listener.prepareSharedState(state));
        List<Runnable> waiting = new ArrayList<>();
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparations) {
                CompletableFuture<T> released = new CompletableFuture<>();
                waiting.add(() -> released.complete(preparations));
                return released;
            }
        };
        // A direct executor runs every preparation and apply step inline, unlike Minecraft's
        // background and game-thread executors.
        Executor direct = Runnable::run;
        List<CompletableFuture<Void>> reloads = listeners.stream().map(listener -> listener.reload(state, direct, barrier, direct)).toList();
        // A part that failed to prepare fails the reload before any part applies.
        reloads.stream().filter(CompletableFuture::isCompletedExceptionally).forEach(CompletableFuture::join);
        waiting.forEach(Runnable::run);
        reloads.forEach(CompletableFuture::join);
        downloadedPackSource.onReloadSuccess();
    }
}
