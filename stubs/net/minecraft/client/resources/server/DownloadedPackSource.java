// Stand-in for Minecraft's DownloadedPackSource: the server packs offered to the pack repository, the
// manager that downloads them, and the reloads that load them. Not Minecraft's code.
package net.minecraft.client.resources.server;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

public class DownloadedPackSource {
    private RepositorySource packSource = configureSource(List.of());
    private PackReloadConfig.Callbacks pendingReload;
    private final Minecraft minecraft;
    private final ServerPackManager manager;
    private int packIdSerialNumber;

    public DownloadedPackSource(Minecraft minecraft, Path packDir, GameConfig.UserData userData) {
        this.minecraft = minecraft;
        this.manager = new ServerPackManager(packDir, minecraft::execute, this::startReload);
    }

    public RepositorySource createRepositorySource() {
        return onLoad -> packSource.loadPacks(onLoad);
    }

    /** Joining a server: what befalls its packs is reported to it. */
    public void configureForServerControl(BiConsumer<UUID, String> feedback) {
        manager.setFeedback(feedback);
    }

    public void pushPack(UUID id, URL url, String hash) {
        manager.pushPack(id, url, hash);
    }

    public void allowServerPacks() {
        manager.allowServerPacks();
    }

    public void popAll() {
        manager.popAll();
    }

    public void tick() {
        manager.tick();
    }

    private static RepositorySource configureSource(List<Pack> packsToMakeAvailable) {
        List<Pack> packs = List.copyOf(packsToMakeAvailable);
        return packs::forEach;
    }

    /** The packs to offer, or null when a file is not a pack (a zip with a pack.mcmeta). */
    private List<Pack> loadRequestedPacks(List<PackReloadConfig.IdAndPath> packsToLoad) {
        List<Pack> packs = new ArrayList<>();
        for (PackReloadConfig.IdAndPath pack : packsToLoad) {
            try (ZipFile zip = new ZipFile(pack.path().toFile())) {
                if (zip.getEntry("pack.mcmeta") == null) return null;
            } catch (IOException e) {
                return null;
            }
            packs.add(new Pack(String.format(Locale.ROOT, "server/%08X/%s", packIdSerialNumber++, pack.id()), pack.path()));
        }
        return packs;
    }

    private void startReload(PackReloadConfig.Callbacks callbacks) {
        List<Pack> packs = loadRequestedPacks(callbacks.packsToLoad());
        if (packs == null) {
            callbacks.onFailure(false);
            return;
        }
        packSource = configureSource(packs);
        pendingReload = callbacks;
        minecraft.reloadResourcePacks();
    }

    public void onReloadSuccess() {
        if (pendingReload != null) {
            pendingReload.onSuccess();
            pendingReload = null;
        }
    }

    public void onRecovery() {
        dropPending(false);
    }

    public void onRecoveryFailure() {
        dropPending(true);
    }

    /** The packs being loaded failed: they are told so and no longer offered. */
    private void dropPending(boolean recoveryFailure) {
        if (pendingReload != null) {
            pendingReload.onFailure(recoveryFailure);
            pendingReload = null;
            packSource = configureSource(List.of());
        }
    }
}
