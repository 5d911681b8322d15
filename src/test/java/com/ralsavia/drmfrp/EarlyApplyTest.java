/*
 * Checks early apply: when a server offers a pack, a copy already on disk under downloads/<id> is
 * shown while the real download is still running. A local HTTP server holds every request on the
 * latch, so each test can look at the game after TestGame.settle has let the early check run and
 * before the download ends. The file is found by hash, or by the URL saved from an earlier
 * download when no hash is given. It is not loaded before the player accepts, nor for an id with
 * no file, and it is dropped if it fails to load.
 */
package com.ralsavia.drmfrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.textures.GpuTexture;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyApplyTest {
    @TempDir Path dir;
    TestGame game;
    HttpServer server;
    /** Each download is held until this is released. */
    CountDownLatch release;

    @BeforeEach
    void startGameAndServer() throws Exception {
        game = new TestGame(dir);
        // Port 0 lets the system pick a free port on the loopback address; url() reads the chosen
        // port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each held request its own thread, so one handler blocked on the
        // latch does not stall the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // Each request waits here until the test counts the latch down; offerHeld sets a
                // fresh latch before offering.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The request path without its leading "/" is the file name that url() put in it, so
            // the server serves that zip from the temp dir.
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Counting down lets any handler still waiting return before the server stops.
        release.countDown();
        server.stop(0);
    }

    URL url(Path pack) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + pack.getFileName());
    }

    /** A server offers the pack, whose download is held until the early check has run. */
    void offerHeld(UUID id, Path pack, String hash) throws Exception {
        // A count of 1 holds the download until finishDownload counts it down.
        release = new CountDownLatch(1);
        game.offer(id, url(pack), hash);
        // settle sleeps 800 ms and then ticks once, so the early check has run while the download
        // is still held.
        game.settle();
    }

    /** A copy of content where an earlier download of pack by this server left it; gives pack's hash. */
    String onDisk(UUID id, Path pack, Path content) throws Exception {
        // The hash is the lowercase hex SHA-1 of pack, but the saved bytes come from content, so a
        // test can put a different file under pack's hash.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack)));
        Files.copy(content, Files.createDirectories(dir.resolve("downloads/" + id)).resolve(hash));
        return hash;
    }

    void finishDownload() throws Exception {
        release.countDown();
        // The game reports APPLIED only after the released download has gone through.
        game.tickUntil(() -> game.reports.contains("APPLIED"));
    }

    @Test
    void aPackOnDiskIsShownWhileItDownloadsAndNotReloadedAfter() throws Exception {
        Path a = TestGame.pack(dir, "a", "stone");
        UUID id = UUID.randomUUID();
        String hash = onDisk(id, a, a);

        offerHeld(id, a, hash);
        // The pack is loaded before the game has sent any report, which means it was shown early.
        assertEquals(List.of(id), game.loaded());
        assertEquals(List.of(), game.reports);
        GpuTexture shown = game.texture();
        finishDownload();
        // The finished download applies without a new upload, because the texture object is the
        // one shown early.
        assertSame(shown, game.texture());
        assertEquals(List.of("DOWNLOADED", "APPLIED"), game.reports);
    }

    @Test
    void withoutAHashTheFileSavedForTheUrlIsShown() throws Exception {
        Path a = TestGame.pack(dir, "a", "stone");
        Path b = TestGame.pack(dir, "b", "dirt");
        UUID id = UUID.randomUUID();
        // A latch already at zero holds nothing, so this first visit downloads pack a with no hash
        // and saves it under the URL.
        release = new CountDownLatch(0);
        game.offer(id, url(a), null);
        game.tickUntil(() -> game.reports.contains("APPLIED"));
        // Leaving, joining with b and leaving again means a is no longer loaded when it is offered
        // again.
        game.leave();
        game.join(b);
        game.leave();

        // With no hash, the early check can only find the file that the first visit saved for this
        // URL.
        offerHeld(id, a, null);
        assertEquals(List.of(id), game.loaded());
        finishDownload();
    }

    @Test
    void nothingIsShownBeforeAcceptingOrWithoutAFileOnDisk() throws Exception {
        Path a = TestGame.pack(dir, "a", "stone");
        UUID id = UUID.randomUUID();
        String hash = onDisk(id, a, a);
        // The pack is pushed but never allowed by the player, so nothing may load even though a
        // matching file is on disk.
        game.minecraft.getDownloadedPackSource().pushPack(id, url(a), hash);
        game.settle();
        assertEquals(List.of(), game.loaded());
        game.leave();

        // A new random id has no folder under downloads, so nothing is shown early even though the
        // hash matches the file kept for the other id.
        offerHeld(UUID.randomUUID(), a, hash);
        assertEquals(List.of(), game.loaded());
        finishDownload();
    }

    @Test
    void aPackShownEarlyThatFailsToLoadIsDropped() throws Exception {
        Path a = TestGame.pack(dir, "a", "stone");
        UUID id = UUID.randomUUID();
        // The file on disk carries a's hash but holds the "bad" pack, whose "broken" texture is a
        // single byte and not an image.
        String hash = onDisk(id, a, TestGame.pack(dir, "bad", "broken"));

        offerHeld(id, a, hash);
        // Loading the broken early copy fails, so it is dropped and nothing is left loaded.
        assertEquals(List.of(), game.loaded());
        finishDownload();
        // The real download of a then loads under the same id.
        assertEquals(List.of(id), game.loaded());
    }
}
