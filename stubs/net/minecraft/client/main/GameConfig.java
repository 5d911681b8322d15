// Stand-in for Minecraft's GameConfig: what the game is started with. Not Minecraft's code.
package net.minecraft.client.main;

import java.io.File;

public record GameConfig(UserData user, File gameDirectory) {
    public record UserData(String name) {}
}
