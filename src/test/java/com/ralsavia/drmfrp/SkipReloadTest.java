/*
 * Checks reload skipping. Joining a server whose packs are already loaded does not reload them,
 * and leaving keeps them loaded. A different pack does reload. With the mod disabled, every join
 * reloads.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkipReloadTest {
    @TempDir Path dir;

    @Test
    void theSamePacksAreNotReloadedAndStayLoadedAfterLeaving() throws Exception {
        // enabled is static and the other test here sets it to false, so this test sets it back.
        Config.enabled = true;
        TestGame game = new TestGame(dir);
        Path a = TestGame.pack(dir, "a", "stone");
        game.join(a);
        GpuTexture loaded = game.texture();

        game.leave();
        // After leaving, a's pack is still loaded, because leaving does not reload.
        assertEquals(List.of(TestGame.id(a)), game.loaded());
        game.join(a);
        // Rejoining with the same pack keeps the same texture object, yet the game still reports
        // DOWNLOADED and APPLIED to the server.
        assertSame(loaded, game.texture());
        assertEquals(List.of("DOWNLOADED", "APPLIED"), game.reports);

        game.leave();
        Path b = TestGame.pack(dir, "b", "dirt");
        game.join(b);
        // A different pack does reload, which gives a new texture and leaves only b loaded.
        assertNotSame(loaded, game.texture());
        assertEquals(List.of(TestGame.id(b)), game.loaded());
    }

    @Test
    void disabledReloadsEveryTime() throws Exception {
        TestGame game = new TestGame(dir);
        // This is set after the game starts, so only the joins see the mod as disabled.
        Config.enabled = false;
        Path a = TestGame.pack(dir, "a", "stone");
        game.join(a);
        GpuTexture loaded = game.texture();
        game.join(a);
        // The same pack joined again without leaving still reloads, which gives a new texture.
        assertNotSame(loaded, game.texture());
    }
}
