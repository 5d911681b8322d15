/*
 * Checks the pack cache. When the player leaves one server's packs for another's, the loaded
 * atlases and models are kept. Returning to the first server attaches them again instead of
 * uploading new ones. Once more sets are kept than Config.packCacheSize, the least recently used
 * one is closed. All kept sets are dropped by a full resource reload, or on the next change after
 * the cache is turned off.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackCacheTest {
    @TempDir Path dir;

    @BeforeEach
    void defaults() {
        // The Config fields are static and other tests change them, so each test starts from the
        // defaults.
        Config.packCache = true;
        Config.packCacheSize = 3;
    }

    /** Joins and leaves a server offering a pack of its own; gives the block atlas's texture. */
    GpuTexture visit(TestGame game, String server) throws Exception {
        game.join(TestGame.pack(dir, server, server));
        game.leave();
        // The texture is read after leaving, which still gives the server's atlas because leaving
        // does not reload the packs.
        return game.texture();
    }

    @Test
    void goingBackReattachesTheKeptAtlasesAndModels() throws Exception {
        TestGame game = new TestGame(dir);
        GpuTexture a = visit(game, "a");
        List<Identifier> models = game.minecraft.getModelManager().getModels();
        visit(game, "b");
        // Returning to "a" gives back the very texture object from the first visit, so it was
        // attached again rather than uploaded.
        assertSame(a, visit(game, "a"));
        assertFalse(a.isClosed());
        // The model list is the same instance too, so the models were kept along with the atlases.
        assertSame(models, game.minecraft.getModelManager().getModels());
    }

    @Test
    void theLeastRecentlyUsedSetBeyondTheSizeIsFreed() throws Exception {
        TestGame game = new TestGame(dir);
        // With room for one set: visiting b keeps a's set, and visiting c keeps b's. That pushes
        // a's out, since a is the least recently used.
        Config.packCacheSize = 1;
        GpuTexture a = visit(game, "a");
        GpuTexture b = visit(game, "b");
        visit(game, "c");
        assertTrue(a.isClosed());
        assertFalse(b.isClosed());
    }

    @Test
    void anotherReloadOrADisabledCacheDropsWhatWasKept() throws Exception {
        TestGame game = new TestGame(dir);
        GpuTexture a = visit(game, "a");
        visit(game, "b");
        assertFalse(a.isClosed());
        // A full reload of the resource packs frees the set that was kept from the visit to a.
        game.minecraft.reloadResourcePacks();
        assertTrue(a.isClosed());

        GpuTexture c = visit(game, "c");
        visit(game, "d");
        assertFalse(c.isClosed());
        // With the cache off, the next change of packs frees c's set instead of keeping another
        // one.
        Config.packCache = false;
        visit(game, "e");
        assertTrue(c.isClosed());
    }
}
