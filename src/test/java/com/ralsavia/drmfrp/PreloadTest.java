/*
 * Checks preloading. Joining a server writes its pack list to config/drmfrp-last-packs.txt, and
 * the next game session loads those packs at startup. A list whose packs fail to load at startup
 * is deleted. LastPacks.load leaves out entries whose file is gone and gives an empty list when
 * any line is malformed.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.server.PackReloadConfig.IdAndPath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreloadTest {
    @TempDir Path dir;

    @Test
    void theLastServersPacksAreLoadedAtTheNextStartup() throws Exception {
        Path a = TestGame.pack(dir, "a", "stone");
        // Joining in the first session is what writes the list.
        new TestGame(dir).join(a);
        assertTrue(Files.isRegularFile(dir.resolve("config/drmfrp-last-packs.txt")));

        // A new TestGame starts a new session, with the record of what was loaded last time
        // cleared.
        TestGame next = new TestGame(dir);
        assertEquals(List.of(TestGame.id(a)), next.loaded());
        // The block atlas holds exactly the preloaded pack's one sprite, so the pack was already
        // applied at startup.
        assertEquals(1, next.minecraft.getAtlasManager().getAtlasOrThrow(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS).sprites().size());
    }

    @Test
    void packsThatFailToLoadAtStartupAreDroppedWithTheirList() throws Exception {
        Path list = dir.resolve("config/drmfrp-last-packs.txt");
        // The "broken" texture is not an image, so loading this pack at startup fails.
        LastPacks.save(list, List.of(new IdAndPath(UUID.randomUUID(), TestGame.pack(dir, "bad", "broken"))));

        TestGame game = new TestGame(dir);
        assertEquals(List.of(), game.loaded());
        // Deleting the list stops the next startup from trying the same failing packs again.
        assertFalse(Files.exists(list));
    }

    @Test
    void theListDropsFilesThatAreGoneAndLoadsNothingWhenMalformed() throws Exception {
        Path list = dir.resolve("list.txt");
        IdAndPath kept = new IdAndPath(UUID.randomUUID(), TestGame.pack(dir, "kept", "stone"));
        IdAndPath gone = new IdAndPath(UUID.randomUUID(), TestGame.pack(dir, "gone", "stone"));
        LastPacks.save(list, List.of(kept, gone));
        // The list still names this path, but the file behind it no longer exists.
        Files.delete(gone.path());
        assertEquals(List.of(kept), LastPacks.load(list));

        // The second line's id is not a UUID, so the whole list is rejected, including the valid
        // first line.
        Files.writeString(list, kept.id() + "\t" + kept.path() + "\nnot-a-uuid\t" + kept.path() + "\n");
        assertEquals(List.of(), LastPacks.load(list));
    }
}
