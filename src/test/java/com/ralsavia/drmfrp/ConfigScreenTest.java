/*
 * Opens the mod's options screen through the first "modmenu" entrypoint that Fabric lists and
 * checks the seven lines it renders: the title, then one line per option. It then turns the pack
 * cache off and closes the screen. Closing must do two things: write the new value to
 * config/drmfrp.properties, and free the atlas that the cache was still keeping.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigScreenTest {
    @TempDir Path dir;

    @Test
    void modMenuOpensTheSixOptionsAndClosingSavesAndTrims() throws Exception {
        TestGame game = new TestGame(dir);
        game.join(TestGame.pack(dir, "a", "stone"));
        // This is pack a's block atlas texture. With the cache on by default, it stays open after
        // the game leaves and joins a server with pack b.
        GpuTexture kept = game.texture();
        game.leave();
        game.join(TestGame.pack(dir, "b", "dirt"));
        assertFalse(kept.isClosed());

        List<ModMenuApi> entrypoints = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
        // The factory gets a null parent screen, which the stub OptionsSubScreen accepts because
        // it does not keep the screen it would go back to.
        Screen screen = entrypoints.get(0).getModConfigScreenFactory().create(null);
        game.minecraft.setScreen(screen);
        assertEquals(List.of("Faster Resource Packs", "Enabled: ON", "Preload Last Server's Packs: ON", "Zip Index: ON",
                "Pack Cache: ON", "Pack Cache Size: 3", "Show Packs on Disk Early: ON"), screen.render());

        // The option field is private, so the test reaches it by reflection and flips it as a
        // player would from the screen.
        var field = ConfigScreen.class.getDeclaredField("packCache");
        field.setAccessible(true);
        ((OptionInstance<Boolean>) field.get(screen)).set(false);
        // Setting no screen calls removed() on the config screen, so saving and freeing the kept
        // sets have to happen there rather than when an option is set.
        game.minecraft.setScreen(null);
        // The newlines around the key make it match a whole line, so a line such as
        // "packCacheSize=..." cannot satisfy it.
        assertTrue(Files.readString(dir.resolve("config/drmfrp.properties")).contains("\npackCache=false\n"));
        assertTrue(kept.isClosed());
    }
}
