// Stand-in for Minecraft's OptionsList: the options of a screen, in the order added. Not Minecraft's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.OptionInstance;

public class OptionsList {
    private final List<OptionInstance<?>> options = new ArrayList<>();

    public void addBig(OptionInstance<?> option) {
        options.add(option);
    }

    public void addSmall(OptionInstance<?>... options) {
        this.options.addAll(Arrays.asList(options));
    }

    public List<OptionInstance<?>> options() {
        return options;
    }
}
