// Stand-in for Minecraft's OptionsSubScreen: a screen holding a list of options. Not Minecraft's code.
package net.minecraft.client.gui.screens.options;

import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected OptionsList list;

    /** The screen to go back to and the game's options are not kept: nothing here reads them. */
    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
    }

    @Override
    public void init() {
        list = new OptionsList();
        addOptions();
    }

    protected abstract void addOptions();

    @Override
    public List<String> render() {
        List<String> lines = super.render();
        list.options().forEach(option -> lines.add(option.label().getString()));
        return lines;
    }
}
