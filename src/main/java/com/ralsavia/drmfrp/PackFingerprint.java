package com.ralsavia.drmfrp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.resources.server.PackReloadConfig;

/**
 * Identifies a set of downloaded packs by their file names rather than by the manager's ids.
 *
 * <p>A pack whose file is named by a SHA-1 is named by that hash. Any other pack gets a unique
 * name, so a set holding one never matches anything and is always applied again.
 */
public final class PackFingerprint {
    private PackFingerprint() {}

    /** A SHA-1, which is what the content-addressed packs are named after. */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");
    private static final String UNHASHED = "unhashed:";

    /** The fingerprints of a set of incoming packs, in the same order. */
    public static List<String> of(List<PackReloadConfig.IdAndPath> packs) {
        List<String> out = new ArrayList<>(packs.size());
        for (PackReloadConfig.IdAndPath p : packs) {
            Path file = p.path().getFileName();
            // A path with no file name gives an empty name, which is not a SHA-1, so it counts as
            // unhashed.
            String name = file == null ? "" : file.toString();
            out.add(SHA1.matcher(name).matches()
                    ? name.toLowerCase(java.util.Locale.ROOT)
                    // A unique name, so this pack never matches one seen before.
                    : UNHASHED + UUID.randomUUID());
        }
        return out;
    }

    /** False when any of these has no hash. */
    public static boolean allHashed(List<String> fingerprints) {
        for (String f : fingerprints) if (f.startsWith(UNHASHED)) return false;
        return true;
    }

    /** The fingerprints of the packs applied last; empty if none. */
    private static List<String> applied = List.of();

    /** Whether a non-empty set has been applied since the last {@link #forget()}. */
    private static boolean hasServerPacks = false;

    /**
     * Whether this incoming set need not be applied: it is the non-empty set already loaded, or it
     * is empty after server packs were applied and are still loaded.
     */
    public static boolean canSkip(List<String> incoming) {
        // A set holding any unhashed pack is never skipped.
        if (!allHashed(incoming)) return false;
        if (incoming.equals(applied) && !applied.isEmpty()) return true;
        // An empty set after a non-empty one is skipped, and the server packs loaded now stay
        // loaded.
        return incoming.isEmpty() && hasServerPacks && !applied.isEmpty();
    }

    /** Call after applying so the next join can be recognised. */
    public static void remember(List<String> incoming) {
        // Copied, so later changes to the caller's list do not change what is compared.
        applied = List.copyOf(incoming);
        // An empty set never clears the flag; only forget() does.
        if (!incoming.isEmpty()) hasServerPacks = true;
    }

    /** What is loaded now: an empty list if nothing is. */
    public static List<String> applied() {
        return applied;
    }

    /** Forgets what is loaded, so the next join applies its packs again. */
    public static void forget() {
        applied = List.of();
        hasServerPacks = false;
    }

    /** For tests: the same as {@link #forget()}. */
    static void resetForTests() { forget(); }
}
