package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.TextureAtlas;

/** Starts the stand-in game with the mod, and plays the servers and the player for the tests. */
final class TestGame {
    final Minecraft minecraft;
    /** What the game reported to the server since the last offer. */
    final List<String> reports = new ArrayList<>();

    /** A new game session: what the last one loaded is forgotten. */
    TestGame(Path gameDir) {
        // Clears what the last session loaded, held in static state.
        PackFingerprint.resetForTests();
        minecraft = Main.start(gameDir);
        // Each result the game reports to the server is added by its name.
        minecraft.getDownloadedPackSource().configureForServerControl((id, result) -> reports.add(result));
    }

    /** A zip pack with one block texture per sprite, and a model; the sprite "broken" is no image. */
    static Path pack(Path dir, String name, String... sprites) throws IOException {
        Path file = dir.resolve(name + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(("{\"pack\":{\"description\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8));
            for (String sprite : sprites) {
                zip.putNextEntry(new ZipEntry("assets/minecraft/textures/block/" + sprite + ".png"));
                // One zero byte instead of a PNG, so loading this sprite fails.
                if (sprite.equals("broken")) zip.write(0);
                else ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", zip);
            }
            // The model entry is left empty.
            zip.putNextEntry(new ZipEntry("assets/minecraft/models/block/" + name + ".json"));
        }
        return file;
    }

    static UUID id(Path pack) {
        // Derived from the path, so the same file gives the same id in every session.
        return UUID.nameUUIDFromBytes(pack.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A server offers this pack and the player accepts it. */
    void offer(UUID id, URL url, String hash) {
        // Cleared first, so reports holds only what follows this offer.
        reports.clear();
        minecraft.getDownloadedPackSource().pushPack(id, url, hash);
        minecraft.getDownloadedPackSource().allowServerPacks();
    }

    /** Joins a server that offers this pack without a hash, until the game reports the outcome. */
    void join(Path pack) throws IOException, InterruptedException {
        offer(id(pack), pack.toUri().toURL(), null);
        // Stops at APPLIED or at any report ending in FAILED, whichever comes first.
        tickUntil(() -> reports.contains("APPLIED") || reports.stream().anyMatch(r -> r.endsWith("FAILED")));
    }

    void leave() {
        minecraft.getDownloadedPackSource().popAll();
        // The tick runs what popAll queued.
        minecraft.tick();
    }

    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // 10_000_000_000 ns is a deadline of 10 seconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            minecraft.tick();
            // 5 ms between ticks lets background downloads make progress.
            Thread.sleep(5);
        }
    }

    /** Waits out the early check's settle delay, then ticks once. */
    void settle() throws InterruptedException {
        // 800 ms must stay longer than the mod's settle delay, or the early check has not yet run.
        Thread.sleep(800);
        minecraft.tick();
    }

    /** The ids of the server packs loaded now. */
    List<UUID> loaded() {
        return minecraft.getResourceManager().listPacks()
                .map(pack -> UUID.fromString(pack.packId().substring(pack.packId().lastIndexOf('/') + 1))).toList();
    }

    /** The block atlas's texture: a new one at each upload. */
    GpuTexture texture() {
        // A new texture at each upload, so assertSame proves nothing was uploaded again.
        return minecraft.getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).getTexture();
    }
}
