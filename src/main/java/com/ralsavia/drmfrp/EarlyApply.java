package com.ralsavia.drmfrp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.server.PackReloadConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a server's packs from the copies already on disk while they are still downloading.
 *
 * <p>The download itself is left alone. A pack is only shown early when every accepted pack is
 * either finished or has a file on disk: found by its hash, or by the file last saved for its URL.
 * Known URLs are kept across sessions, up to {@link #MAX_URLS} of them.
 */
public final class EarlyApply {
    private static final Logger LOGGER = LoggerFactory.getLogger("drmfrp");
    /** How many URLs are kept between sessions. */
    private static final int MAX_URLS = 64;
    /** Delay before checking, so a burst of prompts is checked only once. */
    private static final long SETTLE_MS = 500;

    /** Implemented on the downloaded pack source to apply packs before their downloads end. */
    public interface Target {
        boolean drmfrp$applyEarly(List<PackReloadConfig.IdAndPath> packs);
    }

    /** URL to saved file, most recently used last. */
    private static Map<String, Path> urls;
    private static int generation;

    private EarlyApply() {}

    private static Path urlFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("drmfrp-url-cache.txt");
    }

    private static Map<String, Path> urls() {
        if (urls == null) {
            // Access order: get and put move an entry to the end, so the first key is always the
            // least recently used.
            urls = new LinkedHashMap<>(16, 0.75f, true);
            try {
                if (Files.isRegularFile(urlFile())) {
                    for (String line : Files.readAllLines(urlFile(), StandardCharsets.UTF_8)) {
                        int tab = line.indexOf('\t');
                        // tab > 0 skips lines with no tab or with an empty URL. A bad path throws
                        // and is caught below, which empties the whole list.
                        if (tab > 0) urls.put(line.substring(0, tab), Path.of(line.substring(tab + 1)));
                    }
                }
            } catch (IOException | RuntimeException e) {
                urls.clear(); // a corrupt file costs this feature, never the game
            }
        }
        return urls;
    }

    /** Remembers a finished download, for the next time the world is joined. */
    public static void rememberUrl(String url, Path path) {
        Map<String, Path> m = urls();
        Path abs = path.toAbsolutePath();
        // The same path is already stored, so the file is not rewritten. The get has already moved
        // the entry to the end in memory.
        if (abs.equals(m.get(url))) return;
        m.put(url, abs); // re-putting moves an existing entry to the end
        while (m.size() > MAX_URLS) m.remove(m.keySet().iterator().next());
        StringBuilder out = new StringBuilder();
        m.forEach((u, p) -> out.append(u).append('\t').append(p).append('\n'));
        try {
            // Written to a sibling temp file and moved over it, so a reader never sees a
            // half-written list. A failed move only logs.
            Path tmp = urlFile().resolveSibling(urlFile().getFileName() + ".tmp");
            Files.writeString(tmp, out, StandardCharsets.UTF_8);
            Files.move(tmp, urlFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("[drmfrp] could not save the pack URL list", e);
        }
    }

    /** Re-checks the pack set shortly after each prompt. */
    public static void schedule(Object manager) {
        Config.load();
        if (!Config.enabled || !Config.earlyApply) return;
        // Each call bumps the generation. A delayed check that sees a newer number does nothing,
        // so only the last prompt of a 500 ms burst is checked.
        int gen = ++generation;
        Minecraft mc = Minecraft.getInstance();
        // The delay runs off the client thread. The check itself is handed back to the client
        // thread, where the generation is compared.
        CompletableFuture.runAsync(() ->
                mc.execute(() -> {
                    if (gen == generation) check(mc, manager);
                }),
                CompletableFuture.delayedExecutor(SETTLE_MS, TimeUnit.MILLISECONDS));
    }

    private static void check(Minecraft mc, Object manager) {
        try {
            List<PackReloadConfig.IdAndPath> packs = new ArrayList<>();
            boolean waiting = false;
            // Private fields are read by name. A missing field throws and ends the check through
            // the catch below.
            for (Object pack : (List<?>) get(manager, "packs")) {
                // Packs with a removal reason take no part in the decision.
                if (get(pack, "removalReason") != null) continue;
                // Not accepted yet, so nothing may be shown.
                if (!(Boolean) get(pack, "promptAccepted")) return;
                UUID id = (UUID) get(pack, "id");
                boolean done = "DONE".equals(String.valueOf(get(pack, "downloadStatus")));
                // A finished pack uses its own path. One still downloading needs a file already on
                // disk.
                Path file = done ? (Path) get(pack, "path") : known(id, get(pack, "url"), get(pack, "hash"));
                if (file == null) return; // a download with no file on disk cannot be shown early
                // Set when at least one pack is still downloading. With none left, there is
                // nothing to show early.
                waiting |= !done;
                packs.add(new PackReloadConfig.IdAndPath(id, file));
            }
            if (packs.isEmpty() || !waiting) return; // nothing to do, or it already all arrived
            ((Target) mc.getDownloadedPackSource()).drmfrp$applyEarly(packs);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Losing this feature has to cost less than breaking the game.
            LOGGER.warn("[drmfrp] could not check for packs to show early", e);
        }
    }

    /**
     * The file on disk for a pack still downloading, or null: with a hash, only the file named by
     * that hash in the pack's download directory.
     */
    private static Path known(UUID id, Object url, Object hash) {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("downloads").resolve(id.toString());
        // With a hash, the URL list is never consulted, so a file saved for the URL under another
        // hash is never used.
        if (hash != null) {
            Path f = dir.resolve(hash.toString());
            return Files.isRegularFile(f) ? f : null;
        }
        // Without a hash, fall back to the file last saved for this URL.
        Path f = url == null ? null : urls().get(url.toString());
        return f != null && Files.isRegularFile(f) ? f : null;
    }

    /** The URL of the pack with this id, or null if it is unknown. */
    public static String urlOf(Object manager, UUID id) {
        try {
            for (Object pack : (List<?>) get(manager, "packs")) {
                if (!id.equals(get(pack, "id"))) continue;
                Object url = get(pack, "url");
                return url == null ? null : url.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Not finding the URL is not an error; null is returned.
        }
        return null;
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    private static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
