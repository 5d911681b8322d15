// Stand-in for Minecraft's launch class, playing the host's part: start() starts the stand-in game with its
// mods for a game dir, and main() plays one short example session with the packs it is given, printing after
// each step what is loaded and what the step did. Not Minecraft's code.
package net.minecraft.client.main;

import com.mojang.blaze3d.textures.GpuTexture;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class Main {
    private final Minecraft minecraft;
    /** A server's pack id, to the name of its file. */
    private final Map<UUID, String> names = new HashMap<>();
    /** What the game reported to the server in the current step. */
    private final List<String> reports = new ArrayList<>();
    /** The block atlas's texture after each step. */
    private final Set<GpuTexture> seen = new HashSet<>();

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
        minecraft.getDownloadedPackSource().configureForServerControl((id, result) -> reports.add(result));
    }

    /** Starts the game with its mods for this game dir, as the launcher does. */
    public static Minecraft start(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        return new Minecraft(new GameConfig(new GameConfig.UserData("Player"), gameDir.toFile()));
    }

    /** Arguments: --gameDir DIR, then a pack (a URL or a zip file) for each server. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        List<URL> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
            else packs.add(new File(args[i]).isFile() ? new File(args[i]).toURI().toURL() : new URL(args[i]));
        }
        if (packs.isEmpty()) throw new IllegalArgumentException("usage: --gameDir DIR PACK...");
        Main session = new Main(start(gameDir));
        packs.forEach(url -> session.names.put(id(url), url.getPath().substring(url.getPath().lastIndexOf('/') + 1)));
        session.print("startup");
        for (URL url : packs) {
            session.join(url);
            session.leave();
        }
        session.join(packs.get(0));

        Screen options = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0)
                .getModConfigScreenFactory().create(session.minecraft.screen);
        session.minecraft.setScreen(options);
        System.out.println("options screen: " + String.join(" | ", options.render()));
        session.minecraft.setScreen(null);
        Path file = FabricLoader.getInstance().getConfigDir().resolve("drmfrp.properties");
        System.out.println("options closed, " + file + ": "
                + String.join(" ", Files.readAllLines(file).stream().filter(line -> !line.startsWith("#")).toList()));
    }

    /** A server offers this pack with its SHA-1, and the player accepts it. */
    private void join(URL url) throws IOException, InterruptedException {
        UUID id = id(url);
        minecraft.getDownloadedPackSource().pushPack(id, url, sha1(url));
        minecraft.getDownloadedPackSource().allowServerPacks();
        // The world loads for a second before the game ticks again.
        Thread.sleep(1000);
        run("join " + names.get(id), () -> reports.contains("APPLIED") || reports.stream().anyMatch(r -> r.endsWith("FAILED")));
    }

    private void leave() throws InterruptedException {
        minecraft.getDownloadedPackSource().popAll();
        run("leave", () -> true);
    }

    /** Ticks the game at 20 ticks a second until the step is done, then says what it did. */
    private void run(String step, BooleanSupplier done) throws InterruptedException {
        reports.clear();
        GpuTexture before = texture();
        GpuTexture last = before;
        boolean early = false;
        boolean reloaded = false;
        for (int tick = 0; tick < 1200; tick++) {
            minecraft.tick();
            if (texture() != last) {
                if (reports.contains("DOWNLOADED")) reloaded = true;
                else early = true;
                last = texture();
            }
            if (done.getAsBoolean()) break;
            Thread.sleep(50);
        }
        List<String> what = new ArrayList<>();
        if (early) what.add("shown early from disk");
        if (last != before && seen.contains(last)) what.add("atlases re-attached");
        if (reloaded) what.add("reloaded");
        else if (reports.contains("APPLIED")) what.add(early ? "download done, reload skipped" : "same packs, reload skipped");
        else if (last == before) what.add("nothing reloaded");
        reports.stream().filter(r -> r.endsWith("FAILED")).forEach(what::add);
        print(step + ": " + String.join(", ", what));
    }

    private void print(String step) {
        seen.add(texture());
        List<String> loaded = minecraft.getResourceManager().listPacks()
                .map(pack -> names.getOrDefault(UUID.fromString(pack.packId().substring(pack.packId().lastIndexOf('/') + 1)), pack.packId()))
                .toList();
        System.out.printf("%s%n    loaded: %s (%d block sprites, %d models)%n", step, loaded,
                minecraft.getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).sprites().size(),
                minecraft.getModelManager().getModels().size());
    }

    private GpuTexture texture() {
        return minecraft.getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).getTexture();
    }

    private static UUID id(URL url) {
        return UUID.nameUUIDFromBytes(url.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(in.readAllBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
