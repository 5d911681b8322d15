// Stand-in for Minecraft's PackResources: an open pack that lists its resources. Not Minecraft's code.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    String packId();

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {}
}
