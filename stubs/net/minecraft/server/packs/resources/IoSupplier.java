// Stand-in for Minecraft's IoSupplier: opens a resource when asked. Not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;

    static IoSupplier<InputStream> create(ZipFile zip, ZipEntry entry) {
        return () -> zip.getInputStream(entry);
    }
}
