// Stand-in for Minecraft's ResourceManager: the packs of the last reload, lowest priority first.
// Not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Stream<PackResources> listPacks();
}
