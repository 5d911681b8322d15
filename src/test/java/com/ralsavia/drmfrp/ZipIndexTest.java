/*
 * Checks that listing a zip pack's files through ZipIndex gives the same results as the plain
 * scan. The test builds one zip, lists minecraft:textures/block with the index off and then on,
 * for the "sub" prefix and for the root. It compares the lists and then counts the indexes kept in
 * ZipIndex's private INDEXES map.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipIndexTest {
    @TempDir Path dir;

    List<String> list(String prefix) {
        List<String> out = new ArrayList<>();
        // Each call opens and closes a new pack object, so any index reused by a later call has to
        // outlive that object.
        FilePackResources pack = new FilePackResources("test", dir.resolve("pack.zip"), prefix);
        pack.listResources(PackType.CLIENT_RESOURCES, "minecraft", "textures/block", (id, resource) -> out.add(id.toString()));
        pack.close();
        return out;
    }

    @Test
    void theIndexListsWhatThePlainScanLists() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("pack.zip")))) {
            // These entries cover the edge cases. A root-level z.png lies outside "sub". "deep/"
            // is a folder entry. "Bad.png" has an uppercase letter. "blocks" and "other" are the
            // wrong folder and the wrong namespace. A file in a subfolder should still be found.
            for (String name : new String[] {"assets/minecraft/textures/block/z.png", "sub/assets/minecraft/textures/block/z.png",
                    "sub/assets/minecraft/textures/block/deep/", "sub/assets/minecraft/textures/block/deep/b.png",
                    "sub/assets/minecraft/textures/block/Bad.png", "sub/assets/minecraft/textures/blocks/c.png",
                    "sub/assets/other/textures/block/d.png", "sub/assets/minecraft/textures/block/a.png"}) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        // Config.load reads its settings from the config folder under this temp game dir.
        FabricLoader.getInstance().setGameDir(dir);
        Config.load();
        Config.zipIndex = false;
        List<String> plain = list("sub");
        List<String> plainRoot = list("");
        Config.zipIndex = true;

        // Only three entries are listed under "sub", in the order they appear in the zip rather
        // than sorted.
        assertEquals(List.of("minecraft:textures/block/z.png", "minecraft:textures/block/deep/b.png", "minecraft:textures/block/a.png"), plain);
        assertEquals(plain, list("sub"));
        assertEquals(plainRoot, list(""));
        var indexes = ZipIndex.class.getDeclaredField("INDEXES");
        indexes.setAccessible(true);
        // Two indexes are expected after the indexed listings: the one for "sub" and the one for
        // the root.
        assertEquals(2, ((Map<?, ?>) indexes.get(null)).size());
    }
}
