// Stand-in for Minecraft's Pack: a zip pack of the repository, opened by each reload. Not Minecraft's code.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;

public record Pack(String id, Path path) {
    public PackResources open() {
        return new FilePackResources(id, path, "");
    }
}
