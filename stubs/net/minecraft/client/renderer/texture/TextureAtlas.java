// Stand-in for Minecraft's TextureAtlas: one atlas's sprites and the GPU objects that its upload makes
// (GpuTexture handles here). Not Minecraft's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.tryBuild("minecraft", "textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.tryBuild("minecraft", "textures/atlas/items.png");

    private final Identifier location;
    private GpuTexture texture;
    private GpuTexture textureView;
    private GpuTexture[] mipViews = new GpuTexture[0];
    private List<Identifier> sprites = List.of();
    private List<Object> animatedTexturesStates = List.of();
    private Map<Identifier, BufferedImage> texturesByName = Map.of();
    private Identifier missingSprite;
    private GpuTexture spriteUbos;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public List<Identifier> sprites() {
        return sprites;
    }

    /** Frees what the atlas holds, then makes its texture, views and sprite buffer anew from the sprites. */
    public void upload(SpriteLoader.Preparations preparations) {
        close();
        texture = new GpuTexture();
        textureView = new GpuTexture();
        mipViews = Stream.generate(GpuTexture::new).limit(preparations.mipLevel() + 1L).toArray(GpuTexture[]::new);
        texturesByName = Map.copyOf(preparations.sprites());
        sprites = texturesByName.keySet().stream().sorted(Comparator.comparing(Identifier::toString)).toList();
        // In this stub the missing sprite is a fixed id and animated states stay empty, unlike
        // Minecraft, which derives both from the preparations; no pixels reach any GpuTexture
        // here.
        missingSprite = Identifier.tryBuild("minecraft", "missingno");
        spriteUbos = new GpuTexture();
    }

    public void close() {
        Stream.concat(Stream.of(texture, textureView, spriteUbos), Arrays.stream(mipViews))
                .filter(Objects::nonNull).forEach(GpuTexture::close);
        texture = null;
        textureView = null;
        mipViews = new GpuTexture[0];
        sprites = List.of();
        animatedTexturesStates = List.of();
        texturesByName = Map.of();
        missingSprite = null;
        spriteUbos = null;
    }
}
