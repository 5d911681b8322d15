package com.ralsavia.drmfrp;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's settings, stored in config/drmfrp.properties. */
public final class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger("drmfrp");

    /** Master switch. When off, the mod does nothing and packs load as in vanilla. */
    public static boolean enabled = true;

    /** Load the last server's packs at startup, in the same pass as the game's own resources. */
    public static boolean preloadLastServerPacks = true;

    /** Read zip resource packs through an index built once per reload, instead of the zip itself. */
    public static boolean zipIndex = true;

    /** Keep the atlases and models of recently visited servers' packs, so going back to one does not rebuild them. */
    public static boolean packCache = true;

    /** How many servers' worth of packs to keep. Never less than 1. */
    public static int packCacheSize = 3;

    /** Show the copy of a server's pack already on disk while it downloads. */
    public static boolean earlyApply = true;

    /** Set once the file has been read; later calls to load() do nothing. */
    private static boolean loaded;

    private Config() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("drmfrp.properties");
    }

    /** Reads the file once per session and writes it back with any missing values filled in. */
    public static synchronized void load() {
        if (loaded) return;
        // Set before the file is read, so a failed read still ends later loads and the defaults
        // stand for the rest of the session.
        loaded = true;
        Properties p = new Properties();
        if (Files.isRegularFile(file())) {
            try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                LOGGER.warn("[drmfrp] could not read {}, using defaults", file(), e);
            }
        }
        // A key missing from the file keeps the field's current value, which on the first load is
        // the default.
        enabled = bool(p, "enabled", enabled);
        preloadLastServerPacks = bool(p, "preloadLastServerPacks", preloadLastServerPacks);
        zipIndex = bool(p, "zipIndex", zipIndex);
        packCache = bool(p, "packCache", packCache);
        // A value below 1, such as 0 or -5, becomes 1. A value that is not a number keeps the
        // current size.
        packCacheSize = Math.max(1, integer(p, "packCacheSize", packCacheSize));
        earlyApply = bool(p, "earlyApply", earlyApply);
        // Writing back adds any key the file lacked. Because save() writes the whole template,
        // unknown keys and hand-written comments are dropped.
        save();
        LOGGER.info("[drmfrp] enabled={} preloadLastServerPacks={} zipIndex={} packCache={} packCacheSize={} earlyApply={}",
                enabled, preloadLastServerPacks, zipIndex, packCache, packCacheSize, earlyApply);
    }

    /**
     * Overwrites the whole file from the fields. A failed write only logs a warning, and the
     * fields keep their values.
     */
    public static void save() {
        String text = """
                # Turns the whole mod on or off. When off, resource packs load exactly as in vanilla.
                enabled=%s
                # Loads the last server's packs together with the game at startup,
                # so the first join does not need a second reload.
                preloadLastServerPacks=%s
                # Lists files in zip resource packs from an index built once per reload,
                # instead of reading the whole zip for every lookup. Same result, much faster reloads.
                zipIndex=%s
                # Keeps the atlases and models of recently visited servers' packs,
                # so going back to one of them does not rebuild them.
                packCache=%s
                # How many other servers' packs to keep. Each one uses about 40 MB of video memory.
                packCacheSize=%d
                # While a server's pack downloads, shows the copy already on disk.
                # The download still runs; if the pack changed, it is loaded when the download ends.
                earlyApply=%s
                """.formatted(enabled, preloadLastServerPacks, zipIndex, packCache, packCacheSize, earlyApply);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[drmfrp] could not write {}", file(), e);
        }
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Only "true" in any letter case reads as true. Other text, such as "yes" or "1", reads as
        // false, not as the default.
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    private static int integer(Properties p, String key, int def) {
        try {
            String v = p.getProperty(key);
            // Surrounding spaces are trimmed first, so " 5 " reads as 5.
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
