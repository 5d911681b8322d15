// Stand-in for Minecraft's RepositorySource: a source of packs for the repository. Not Minecraft's code.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
