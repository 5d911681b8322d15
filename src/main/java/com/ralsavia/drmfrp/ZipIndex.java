package com.ralsavia.drmfrp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-zip index of the file entries, sorted by name, so listing one directory is a binary search
 * plus a short scan instead of walking every entry in the zip.
 */
public final class ZipIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger("drmfrp");

    /**
     * Weak keys let an index go once its ZipFile is unreachable; forEach also locks the map so
     * each zip is indexed only once.
     */
    private static final Map<ZipFile, ZipIndex> INDEXES = Collections.synchronizedMap(new WeakHashMap<>());

    // cached once by reflection: reaching a pack's zip is not public api
    private static Field accessField;
    private static Method openMethod;
    /**
     * Once set, it stays true, so enabled() returns false for the rest of the process.
     */
    private static boolean broken;

    private final String[] names;
    private final ZipEntry[] entries;
    /**
     * Holds positions into names and entries, never names themselves; zip order is kept by the
     * position numbers.
     */
    private final int[] byName;  // indices, sorted by name

    private ZipIndex(ZipFile zip) {
        List<ZipEntry> list = new ArrayList<>();
        Enumeration<? extends ZipEntry> e = zip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            // Directory entries are dropped, so a listing only ever reports files.
            if (!entry.isDirectory()) {
                list.add(entry);
            }
        }
        entries = list.toArray(new ZipEntry[0]);
        names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].getName();
        }

        Integer[] order = new Integer[entries.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so equal names keep their zip order.
        Arrays.sort(order, Comparator.comparing(i -> names[i]));
        byName = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            byName[i] = order[i];
        }
    }

    public static boolean enabled() {
        Config.load();
        return Config.enabled && Config.zipIndex && !broken;
    }

    // null if this pack cannot be read: the caller falls back to vanilla's listing
    public static ZipFile zipOf(Object filePackResources) {
        try {
            // Looked up from the first pack's class and reused for every later pack.
            if (accessField == null) {
                Field f = filePackResources.getClass().getDeclaredField("zipFileAccess");
                f.setAccessible(true);
                Method m = f.getType().getDeclaredMethod("getOrCreateZipFile");
                m.setAccessible(true);
                openMethod = m;
                accessField = f;
            }
            return (ZipFile) openMethod.invoke(accessField.get(filePackResources));
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            LOGGER.warn("[drmfrp] zip index unavailable, using vanilla listing", e);
            return null;
        }
    }

    public static void forEach(ZipFile zip, String prefix, BiConsumer<String, ZipEntry> out) {
        ZipIndex index;
        synchronized (INDEXES) {
            index = INDEXES.computeIfAbsent(zip, ZipIndex::new);
        }
        index.find(prefix, out);
    }

    private void find(String prefix, BiConsumer<String, ZipEntry> out) {
        int lo = 0;
        int hi = byName.length;
        while (lo < hi) {
            // Unsigned shift keeps the midpoint right even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            // Lower bound: lo ends at the first name not below prefix. Every name with that prefix
            // follows it in one run, e.g. prefix "a/b/" over "a/a", "a/b/x", "a/b/y", "a/c" gives
            // lo 1, end 3.
            if (names[byName[mid]].compareTo(prefix) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int end = lo;
        while (end < byName.length && names[byName[end]].startsWith(prefix)) {
            end++;
        }

        int[] hits = Arrays.copyOfRange(byName, lo, end);
        // Sorting the positions puts hits back in the order they had in the zip.
        Arrays.sort(hits);  // back to zip order
        for (int i : hits) {
            out.accept(names[i], entries[i]);
        }
    }
}
