/*
 * Checks how Config reads drmfrp.properties. An unreadable size falls back to 3, a size of 0 is
 * raised to 1, and every key is written back under a "# " comment line. The file is read once per
 * session: load() clears Config's private "loaded" flag by reflection to act as a new session,
 * while a plain Config.load() afterwards leaves the settings as they were.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir Path dir;

    /** Writes the settings file and reads it as at the start of a new session. */
    Path load(String settings) throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        Path file = Files.createDirectories(dir.resolve("config")).resolve("drmfrp.properties");
        Files.writeString(file, settings);
        // Clearing "loaded" makes the next Config.load read the file again; without it, the
        // settings from an earlier test would stay.
        var loaded = Config.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Config.load();
        return file;
    }

    @Test
    void readsOnceFallsBackOnBadValuesKeepsTheSizeAtLeastOneAndWritesEveryKeyBack() throws Exception {
        // "lots" is not a number, so packCacheSize takes its default of 3, while earlyApply=false
        // is read as written.
        Path file = load("packCacheSize=lots\nearlyApply=false\n");
        assertEquals(3, Config.packCacheSize);
        assertFalse(Config.earlyApply);
        assertTrue(Config.enabled && Config.preloadLastServerPacks && Config.zipIndex && Config.packCache);
        String written = Files.readString(file);
        for (String key : new String[] {"enabled=true", "preloadLastServerPacks=true", "zipIndex=true", "packCache=true", "packCacheSize=3", "earlyApply=false"}) {
            // The (?s) flag lets . span lines, so the pattern only asks that a line starting with
            // "# " comes directly above the key's line.
            assertTrue(written.matches("(?s).*# [^\n]*\n" + key + "\n.*"), key); // each key below its comment
        }

        // The file now says true, but "loaded" is still set, so this load must leave earlyApply
        // false.
        Files.writeString(file, "earlyApply=true\n");
        Config.load();
        assertFalse(Config.earlyApply);

        // A size of 0 would keep nothing, so it is raised to the floor of 1.
        load("packCacheSize=0\n");
        assertEquals(1, Config.packCacheSize);
    }
}
