// Stand-in for Minecraft's ServerPackManager: the packs a server pushed, the player's answer to its prompt,
// their downloads to <downloads>/<id>/<SHA-1 of the content>, and the reload that loads them. What befalls
// each pack is reported to the server through the feedback. Not Minecraft's code.
package net.minecraft.client.resources.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

public class ServerPackManager {
    enum DownloadStatus { REQUESTED, PENDING, DONE }

    static final class ServerPackData {
        private final UUID id;
        private final URL url;
        private final String hash;
        private Path path;
        private DownloadStatus downloadStatus = DownloadStatus.REQUESTED;
        private boolean promptAccepted;
        private String removalReason;

        ServerPackData(UUID id, URL url, String hash) {
            this.id = id;
            this.url = url;
            this.hash = hash;
        }
    }

    private final List<ServerPackData> packs = new ArrayList<>();
    private final Path downloadDir;
    private final Executor mainThread;
    private final PackReloadConfig reloadConfig;
    private BiConsumer<UUID, String> feedback = (id, result) -> {};
    private boolean changed;

    ServerPackManager(Path downloadDir, Executor mainThread, PackReloadConfig reloadConfig) {
        this.downloadDir = downloadDir;
        this.mainThread = mainThread;
        this.reloadConfig = reloadConfig;
    }

    void setFeedback(BiConsumer<UUID, String> feedback) {
        this.feedback = feedback;
    }

    /** A pack the server offers, with the SHA-1 it names, or null where it names none. */
    public void pushPack(UUID id, URL url, String hash) {
        // This stub keeps both entries when an id is pushed twice, unlike Minecraft, which first
        // marks the older pack with that id as replaced.
        packs.add(new ServerPackData(id, url, hash));
        changed = true;
    }

    public void allowServerPacks() {
        // Only packs already pushed are accepted here. Minecraft's manager remembers the player's
        // answer, so packs pushed later count as accepted too.
        packs.forEach(pack -> pack.promptAccepted = true);
        changed = true;
    }

    public void popAll() {
        packs.forEach(pack -> pack.removalReason = "SERVER_REMOVED");
        changed = true;
    }

    /** Starts the accepted downloads; once all are done or some were removed, loads the rest. */
    public void tick() {
        for (ServerPackData pack : packs) {
            if (pack.promptAccepted && pack.downloadStatus == DownloadStatus.REQUESTED) download(pack);
        }
        boolean removed = packs.removeIf(pack -> pack.removalReason != null);
        boolean allDone = packs.stream().allMatch(pack -> pack.downloadStatus == DownloadStatus.DONE);
        if (!changed || !(allDone || removed)) return;
        changed = false;
        List<ServerPackData> loading = packs.stream().filter(pack -> pack.downloadStatus == DownloadStatus.DONE).toList();
        List<PackReloadConfig.IdAndPath> toLoad = loading.stream().map(pack -> new PackReloadConfig.IdAndPath(pack.id, pack.path)).toList();
        reloadConfig.scheduleReload(new PackReloadConfig.Callbacks() {
            @Override
            public void onSuccess() {
                loading.forEach(pack -> feedback.accept(pack.id, "APPLIED"));
            }

            @Override
            public void onFailure(boolean recoveryFailure) {
                loading.forEach(pack -> {
                    pack.removalReason = "ACTIVATION_FAILED";
                    feedback.accept(pack.id, "ACTIVATION_FAILED");
                });
            }

            @Override
            public List<PackReloadConfig.IdAndPath> packsToLoad() {
                return toLoad;
            }
        });
    }

    private void download(ServerPackData pack) {
        pack.downloadStatus = DownloadStatus.PENDING;
        // On a thread of its own, so a slow download holds up none of the game's other background work.
        CompletableFuture.supplyAsync(() -> fetch(pack.id, pack.url), task -> new Thread(task, "Pack download").start()).whenCompleteAsync((path, error) -> {
            if (error == null && (pack.hash == null || pack.hash.equalsIgnoreCase(path.getFileName().toString()))) {
                pack.path = path;
                pack.downloadStatus = DownloadStatus.DONE;
                feedback.accept(pack.id, "DOWNLOADED");
            } else {
                pack.removalReason = "DOWNLOAD_FAILED";
                feedback.accept(pack.id, "DOWNLOAD_FAILED");
            }
            changed = true;
        }, mainThread);
    }

    private Path fetch(UUID id, URL url) {
        // Always downloads again. Minecraft's download first checks for a file already stored
        // under the expected hash, and it reuses that file when the content matches.
        try (InputStream in = url.openStream()) {
            Path dir = Files.createDirectories(downloadDir.resolve(id.toString()));
            Path tmp = Files.createTempFile(dir, "download", ".tmp");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            try (OutputStream out = new DigestOutputStream(Files.newOutputStream(tmp), sha1)) {
                in.transferTo(out);
            }
            return Files.move(tmp, dir.resolve(HexFormat.of().formatHex(sha1.digest())), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CompletionException(e);
        }
    }
}
