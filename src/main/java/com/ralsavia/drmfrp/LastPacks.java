package com.ralsavia.drmfrp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.server.PackReloadConfig;

/** Remembers the packs the client loaded last, so they can be applied at the next startup. */
public final class LastPacks {
    private LastPacks() {}

    /** Writes the packs atomically: a half-written file must never be read. */
    public static void save(Path file, List<PackReloadConfig.IdAndPath> packs) throws IOException {
        StringBuilder out = new StringBuilder();
        for (PackReloadConfig.IdAndPath p : packs) {
            // "id<TAB>path". The id is a UUID, so it cannot hold a tab.
            out.append(p.id()).append('\t').append(p.path().toAbsolutePath()).append('\n');
        }
        // Made absolute first, so a bare file name still has a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temp file sits next to the target, so the move stays on one file system and can be
        // atomic.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, out, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Never throws: whatever is wrong with the file (missing, half-written, malformed), load nothing instead. */
    public static List<PackReloadConfig.IdAndPath> load(Path file) {
        List<PackReloadConfig.IdAndPath> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        // One malformed line discards the whole list, not just that line.
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Skips lines with no tab or with nothing before it.
                if (tab <= 0) continue;
                UUID id = UUID.fromString(line.substring(0, tab));
                Path path = Path.of(line.substring(tab + 1));
                // Packs whose file no longer exists are dropped.
                if (Files.isRegularFile(path)) out.add(new PackReloadConfig.IdAndPath(id, path));
            }
            // An empty file, or one with only skipped lines, gives an empty list.
            return out;
        } catch (IOException | IllegalArgumentException e) {
            // UUID.fromString and Path.of throw on a malformed line, which must not escape.
            return new ArrayList<>();
        }
    }
}
