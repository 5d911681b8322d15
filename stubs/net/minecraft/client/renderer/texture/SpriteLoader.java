// Stand-in for Minecraft's SpriteLoader: reads the sprites of an atlas, the PNG files under its folder in
// the packs (a later pack's file replaces an earlier one's). A file that is no image fails the reload.
// Not Minecraft's code.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public class SpriteLoader {
    public record Preparations(Map<Identifier, BufferedImage> sprites, int mipLevel) {}

    public static Preparations load(ResourceManager manager, String directory, int mipLevel) {
        Map<Identifier, BufferedImage> sprites = new HashMap<>();
        manager.listPacks().forEach(pack -> pack.listResources(PackType.CLIENT_RESOURCES, "minecraft", directory, (id, resource) -> {
            if (!id.path().endsWith(".png")) return;
            try (InputStream in = resource.get()) {
                BufferedImage image = ImageIO.read(in);
                if (image == null) throw new IOException(id + " in " + pack.packId() + " is not an image");
                sprites.put(id, image);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        return new Preparations(sprites, mipLevel);
    }
}
