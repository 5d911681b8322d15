// Stand-in for Minecraft's Options: the game's settings, here only the label helper. Not Minecraft's code.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }
}
