package com.ralsavia.drmfrp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.server.PackReloadConfig;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the atlases and models built for recently visited servers' pack sets.
 *
 * <p>When a reload comes from a server and its pack set was kept, the prepared atlases and the
 * models of that set are reused, and the GPU state of its atlases is attached again instead of
 * being uploaded anew. The set that is replaced is detached and kept in turn.
 */
public final class PackCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("drmfrp");

    /** Pack id of a server pack; group 1 is its UUID. */
    private static final Pattern SERVER_PACK = Pattern.compile("server/[0-9A-F]{8}/([0-9a-f-]{36})");

    /** Server pack id to its file name, which is the pack's hash. Outlives any one reload. */
    private static final HashMap<UUID, String> HASHES = new HashMap<>();

    /** One reload's worth of prepared atlases, and the models built from them. */
    public static final class Entry {
        /** The pack set this entry was built for, or null if it cannot be named. */
        final String key;
        /** The prepared CPU image of each atlas, gathered as they finish. */
        final Map<Identifier, SpriteLoader.Preparations> preps = new HashMap<>();
        /** The detached state of each atlas, taken off it before the atlas is reused. */
        final Map<Identifier, Map<Field, Object>> gpu = new HashMap<>();
        /** The finished model state, or null until it is applied. */
        Object models;

        Entry(String key) { this.key = key; }

        /**
         * Reusable only with models, plus a preparation and detached state for every atlas. A
         * count that differs from this reload's atlases means a full build.
         */
        boolean complete(int atlases) {
            return models != null && preps.size() == atlases && gpu.size() == atlases;
        }
    }

    /** The entry for what is loaded now. */
    private static Entry live;
    /** The reload being built right now; null once it is over. */
    private static Entry incoming;
    /** The kept entry this reload reuses, if any. */
    private static Entry hit;
    /** Entries kept, least recently used first. */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    /** The number of atlases of the current reload. */
    private static int atlasCount;

    /** Set when the next reload comes from a server's packs. */
    private static boolean serverReload;

    private PackCache() {}

    public static boolean enabled() { Config.load(); return Config.enabled && Config.packCache; }

    /** Records each server pack's file name, its hash, by pack id. */
    public static void rememberHashes(List<PackReloadConfig.IdAndPath> packs) {
        for (PackReloadConfig.IdAndPath p : packs) {
            Path name = p.path().getFileName();
            // Lowercased, so the same hash gives the same key whatever case the file name uses.
            if (name != null) HASHES.put(p.id(), name.toString().toLowerCase());
        }
    }

    /** Marks the next reload as coming from a server. */
    public static void markServerReload() { serverReload = true; }

    /**
     * The pack set a reload is over, as one string, in the order the manager lists the packs.
     * Server packs are named by their hash, so the same files give the same key whatever their ids.
     *
     * <p>If a server pack's hash is not known, there is no key and null is returned.
     */
    static String keyOf(ResourceManager manager, int mipLevels) {
        List<String> ids = new ArrayList<>();
        for (PackResources pack : manager.listPacks().toList()) {
            String id = pack.packId();
            Matcher m = SERVER_PACK.matcher(id);
            if (m.matches()) {
                String sha = HASHES.get(UUID.fromString(m.group(1)));
                // One unknown hash leaves the whole set unnamed. An unnamed set is never looked
                // up, and never kept.
                if (sha == null) return null;
                id = "server:" + sha;
            }
            ids.add(id);
        }
        // Different mip levels give different atlases, even from the same pack set.
        return mipLevels + "|" + String.join(",", ids);
    }

    /** Opens this reload's entry and looks for a kept one to reuse. */
    public static void beginReload(ResourceManager manager, int mipLevels, int atlases) {
        // The flag is consumed here, so it applies to exactly one reload.
        boolean fromServer = serverReload;
        serverReload = false;
        hit = null;
        incoming = null;
        atlasCount = atlases;
        // When turned off, incoming stays null after clearing, so every hook below does nothing
        // for this reload.
        if (!enabled()) {
            clear();
            return;
        }
        String key = keyOf(manager, mipLevels);
        if (!fromServer) {
            // Not a server reload: drop everything kept.
            clear();
        } else if (key != null && (live == null || !key.equals(live.key))) {
            // Only a set other than the one already loaded is looked up.
            Entry e = CACHE.get(key);
            // A kept entry is only used whole. A partial one falls through to a full build.
            if (e != null && e.complete(atlases)) hit = e;
        }
        // Opened even with a null key, so this reload's preparations are still gathered. The null
        // key keeps it from becoming live later.
        incoming = new Entry(key);
        LOGGER.info("[drmfrp] {} reload: {}", fromServer ? "server" : "other",
                hit != null ? "reusing kept atlases and models" : "building");
    }

    /** The prepared image this reload can reuse for an atlas, or null to prepare it as usual. */
    public static SpriteLoader.Preparations cachedPreparations(Identifier atlas) {
        return hit == null ? null : hit.preps.get(atlas);
    }

    /** The models this reload can reuse, or null to build them as usual. */
    public static Object cachedModels() {
        return hit == null ? null : hit.models;
    }

    /** Called with the finished model state. */
    public static void modelsApplied(Object state) {
        // Models applied after the reload ended, when incoming is null, go to the loaded entry.
        Entry e = incoming != null ? incoming : live;
        if (e != null) e.models = state;
    }

    /**
     * Must run before the reload uploads this atlas.
     *
     * <p>Records the prepared image for this reload, detaches the loaded set's state from the atlas
     * and keeps it, and attaches the kept state when this reload reuses its preparation.
     *
     * @return true if kept state was attached, so the atlas must not be uploaded again.
     */
    public static boolean beforeUpload(TextureAtlas atlas, SpriteLoader.Preparations prep) {
        Identifier loc = atlas.location();
        if (incoming == null) return false;
        incoming.preps.put(loc, prep);

        // The set loaded now is being replaced by another: keep its state.
        if (live != null && live.key != null && !live.key.equals(incoming.key)) {
            live.gpu.put(loc, AtlasState.detach(atlas));
            // containsKey does not count as an access, so adding the entry for the second and
            // later atlases leaves its recency alone.
            if (!CACHE.containsKey(live.key)) CACHE.put(live.key, live);
        }

        // Compared by identity: the kept state fits only when this reload took hit's own
        // preparation object from cachedPreparations.
        if (hit != null && hit.preps.get(loc) == prep) {
            // Removed from hit, so closeGpu in atlasesDone does not free state that is now
            // attached.
            Map<Field, Object> state = hit.gpu.remove(loc);
            if (state != null) {
                AtlasState.attach(atlas, state);
                // The caller must skip the upload.
                return true;
            }
        }
        return false;
    }

    /** All atlases of this reload are done. */
    public static void atlasesDone() {
        if (incoming == null) return;
        if (hit != null) {
            // The reused entry is now the loaded one: take it out of the cache and free what was not attached.
            CACHE.remove(hit.key);
            closeGpu(hit);
            // If no models were applied during this reload, the kept ones carry over.
            if (incoming.models == null) incoming.models = hit.models;
        }
        // A set with no key never becomes live, so it is never kept when replaced.
        live = incoming.key != null ? incoming : null;
        hit = null;
        evict();
    }

    /** The reload is over. */
    public static void afterModels() {
        // From here on, modelsApplied writes to the live entry.
        incoming = null;
    }

    /** Drops everything kept and frees its GPU state. */
    public static void clear() {
        for (Entry e : CACHE.values()) closeGpu(e);
        CACHE.clear();
        // The loaded set is forgotten too, so it is not kept when the next reload replaces it.
        live = null;
        hit = null;
    }

    /** Clears the cache when it is turned off, otherwise shrinks it to the configured size. */
    public static void trim() {
        if (!enabled()) clear(); else evict();
    }

    private static void evict() {
        // Least recently used first.
        Iterator<Entry> it = CACHE.values().iterator();
        // The floor is 1 from the file and 1 to 10 from the screen, so at least one entry
        // survives.
        while (CACHE.size() > Config.packCacheSize && it.hasNext()) {
            Entry e = it.next();
            it.remove();
            closeGpu(e);
            LOGGER.info("[drmfrp] dropped a kept pack set");
        }
        if (!CACHE.isEmpty()) {
            LOGGER.info("[drmfrp] keeping {} pack set(s): {}", CACHE.size(),
                    CACHE.keySet().stream().map(k -> Integer.toHexString(k.hashCode()))
                            .collect(Collectors.joining(", ")));
        }
    }

    private static void closeGpu(Entry e) {
        // Entries that were never detached hold nothing and are skipped.
        for (var g : e.gpu.entrySet()) if (g.getValue() != null) AtlasState.close(g.getKey(), g.getValue());
        e.gpu.clear();
    }

    /** Moves an atlas's non-static, non-final fields out of it and back in, by reflection. */
    static final class AtlasState {
        private static List<Field> fields;

        private static List<Field> fields() {
            if (fields == null) {
                List<Field> out = new ArrayList<>();
                // Walks up to Object. The list is built once and reused for every atlas.
                for (Class<?> c = TextureAtlas.class; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        // Only per-atlas fields that can be swapped are moved. Static and final
                        // ones stay with the atlas.
                        if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
                fields = out;
            }
            return fields;
        }

        static Map<Field, Object> detach(TextureAtlas atlas) {
            Map<Field, Object> state = new HashMap<>();
            try {
                // Everything is taken out before any field is cleared, so the map holds the
                // original values.
                for (Field f : fields()) state.put(f, f.get(atlas));
                // Leave the atlas empty, so the state taken out is owned only by the returned map.
                set(atlas, "texture", null);
                set(atlas, "textureView", null);
                // The array's element type is read from the field.
                set(atlas, "mipViews", Array.newInstance(field("mipViews").getType().getComponentType(), 0));
                set(atlas, "sprites", List.of());
                set(atlas, "animatedTexturesStates", List.of());
                set(atlas, "texturesByName", Map.of());
                set(atlas, "missingSprite", null);
                set(atlas, "spriteUbos", null);
                return state;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("drmfrp could not detach atlas " + atlas.location(), e);
            }
        }

        static void attach(TextureAtlas atlas, Map<Field, Object> state) {
            try {
                for (var e : state.entrySet()) e.getKey().set(atlas, e.getValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("drmfrp could not attach atlas " + atlas.location(), e);
            }
        }

        /** Frees the GPU resources of detached state by closing a throwaway atlas holding it. */
        static void close(Identifier location, Map<Field, Object> state) {
            // A fresh atlas takes the state so that its close() frees it, while the atlas passed
            // to detach keeps working.
            TextureAtlas holder = new TextureAtlas(location);
            attach(holder, state);
            holder.close();
        }

        private static Field field(String name) throws NoSuchFieldException {
            // Only names in the cached list are found. A static or final field gives
            // NoSuchFieldException.
            for (Field f : fields()) if (f.getName().equals(name)) return f;
            throw new NoSuchFieldException(name);
        }

        private static void set(TextureAtlas atlas, String name, Object value) throws ReflectiveOperationException {
            field(name).set(atlas, value);
        }
    }
}
