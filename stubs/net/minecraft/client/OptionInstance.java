// Stand-in for Minecraft's OptionInstance: one option's caption, value and the label its button shows.
// Tooltips are not drawn here. Not Minecraft's code.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {}

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {}

    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip, boolean initialValue) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(value ? "ON" : "OFF")),
                new ValueSet<>() {}, initialValue, value -> {});
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return value -> tooltip;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value unchecked and always calls back, unlike Minecraft, which validates the
     * value against the value set and calls back only on a change.
     */
    public void set(T value) {
        this.value = value;
        onValueUpdate.accept(value);
    }

    /** What the option's button shows. */
    public Component label() {
        return toString.toString(caption, value);
    }
}
