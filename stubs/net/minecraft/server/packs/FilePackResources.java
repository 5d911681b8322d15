// Stand-in for Minecraft's FilePackResources: a zip pack, opened on first use, whose resources are listed
// by scanning every entry of the zip. Not Minecraft's code.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final String id;
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    /** A pack whose files lie under prefix in the zip ("" for its root). */
    public FilePackResources(String id, Path file, String prefix) {
        this.id = id;
        this.zipFileAccess = new SharedZipFileAccess(file);
        this.prefix = prefix;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String root = (prefix.isEmpty() ? "" : prefix + "/") + type.getDirectory() + "/" + namespace + "/";
        String start = root + path + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (entry.isDirectory() || !entry.getName().startsWith(start)) continue;
            Identifier resource = Identifier.tryBuild(namespace, entry.getName().substring(root.length()));
            if (resource != null) output.accept(resource, IoSupplier.create(zip, entry));
        }
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    static final class SharedZipFileAccess {
        private final Path file;
        private ZipFile zipFile;
        private boolean failed;

        SharedZipFileAccess(Path file) {
            this.file = file;
        }

        /** The open zip, or null when it cannot be opened. */
        ZipFile getOrCreateZipFile() {
            if (zipFile == null && !failed) {
                try {
                    zipFile = new ZipFile(file.toFile());
                } catch (IOException e) {
                    failed = true;
                }
            }
            return zipFile;
        }

        void close() {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException ignored) {
                // nothing is left to free
            }
            zipFile = null;
        }
    }
}
