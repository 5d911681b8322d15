/*
 * Builds the mod's options screen, seeding each widget from Config after loading the file, and
 * copies the widget values back into Config when the screen is removed. Nothing reaches Config
 * while the screen is open; on exit the values are saved to disk and PackCache is trimmed to match
 * them.
 */
package com.ralsavia.drmfrp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The options screen, reachable from the mods list. It shows the options and writes them to the
 * file on exit.
 */
public class ConfigScreen extends OptionsSubScreen {
    /**
     * The widgets are created in addOptions and read back in removed, so removed depends on
     * addOptions having run first.
     */
    private OptionInstance<Boolean> enabled;
    private OptionInstance<Boolean> preload;
    private OptionInstance<Boolean> zipIndex;
    private OptionInstance<Boolean> packCache;
    private OptionInstance<Integer> packCacheSize;
    private OptionInstance<Boolean> earlyApply;

    public ConfigScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.translatable("drmfrp.options.title"));
    }

    /**
     * Builds a toggle whose caption key is "drmfrp.options." plus key and whose tooltip key adds
     * ".tooltip", e.g. "zipIndex" gives "drmfrp.options.zipIndex" and
     * "drmfrp.options.zipIndex.tooltip".
     */
    private static OptionInstance<Boolean> toggle(String key, boolean value) {
        return OptionInstance.createBoolean("drmfrp.options." + key,
                OptionInstance.cachedConstantTooltip(Component.translatable("drmfrp.options." + key + ".tooltip")), value);
    }

    @Override
    protected void addOptions() {
        // Makes sure the file has been read before the widgets take their starting values; if it
        // already was, this does nothing.
        Config.load();
        enabled = toggle("enabled", Config.enabled);
        preload = toggle("preloadLastServerPacks", Config.preloadLastServerPacks);
        zipIndex = toggle("zipIndex", Config.zipIndex);
        packCache = toggle("packCache", Config.packCache);
        // A slider from 1 to 10 labelled with the plain number; its change callback does nothing,
        // so a new size only reaches Config in removed.
        packCacheSize = new OptionInstance<>("drmfrp.options.packCacheSize",
                OptionInstance.cachedConstantTooltip(Component.translatable("drmfrp.options.packCacheSize.tooltip")),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Integer.toString(value))),
                new OptionInstance.IntRange(1, 10), Config.packCacheSize, v -> {});
        earlyApply = toggle("earlyApply", Config.earlyApply);
        list.addBig(enabled);
        list.addSmall(preload, zipIndex, packCache, packCacheSize, earlyApply);
    }

    @Override
    public void removed() {
        super.removed();
        Config.enabled = enabled.get();
        Config.preloadLastServerPacks = preload.get();
        Config.zipIndex = zipIndex.get();
        Config.packCache = packCache.get();
        Config.packCacheSize = packCacheSize.get();
        Config.earlyApply = earlyApply.get();
        // Saving comes before the trim, so the file holds the new values even if trimming frees
        // GPU state first.
        Config.save();
        // Apply a lowered size or a disabled cache right away.
        PackCache.trim();
    }
}
