// Stand-in for Minecraft's Screen. In place of drawing, render() gives what the screen shows as lines of
// text. Not Minecraft's code.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen when the screen is opened. */
    public void init() {}

    /** Called by Minecraft.setScreen when the screen is closed. */
    public void removed() {}

    public List<String> render() {
        return new ArrayList<>(List.of(title.getString()));
    }
}
