// Stand-in for Minecraft's PackReloadConfig: how the server pack manager asks for its packs to be loaded.
// Not Minecraft's code.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public interface PackReloadConfig {
    void scheduleReload(Callbacks callbacks);

    record IdAndPath(UUID id, Path path) {}

    interface Callbacks {
        void onSuccess();

        void onFailure(boolean recoveryFailure);

        List<IdAndPath> packsToLoad();
    }
}
