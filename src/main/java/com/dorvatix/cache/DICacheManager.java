package com.dorvatix.cache;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache shared by all processor threads: one map per CacheGroups group, each entry
 * stamped when set and treated as absent once older than its group's time to live. Expired
 * entries are dropped by a sweep of the group, at most once per time to live.
 */
public class DICacheManager {

    private static final DICacheManager INSTANCE = new DICacheManager();

    private Map<CacheGroups, Map<String, Entry>> groups = new EnumMap<CacheGroups, Map<String, Entry>>(CacheGroups.class);
    private Map<CacheGroups, Long> lastSweep = new ConcurrentHashMap<CacheGroups, Long>();

    private DICacheManager() {
        for (CacheGroups group : CacheGroups.values()) {
            groups.put(group, new ConcurrentHashMap<String, Entry>());
            lastSweep.put(group, System.currentTimeMillis());
        }
    }

    public static DICacheManager load() {
        return INSTANCE;
    }

    /**
     * The value stored under the key, or null when there is none or it has expired.
     */
    public Object get(CacheGroups group, String key) {
        Entry entry = groups.get(group).get(key);
        if (entry == null || entry.isExpired(group, System.currentTimeMillis())) {
            return null;
        }
        return entry.value;
    }

    /**
     * Stores or replaces the value under the key; a null value removes it.
     */
    public void set(CacheGroups group, String key, Object value) {
        long now = System.currentTimeMillis();
        if (value == null) {
            groups.get(group).remove(key);
        } else {
            groups.get(group).put(key, new Entry(value, now));
        }
        sweep(group, now);
    }

    public void remove(CacheGroups group, String key) {
        groups.get(group).remove(key);
    }

    private void sweep(CacheGroups group, long now) {
        Long last = lastSweep.get(group);
        // Only the thread that moves the sweep time on does the sweep.
        if (now - last >= group.getTtlMillis() && lastSweep.replace(group, last, now)) {
            Iterator<Entry> entries = groups.get(group).values().iterator();
            while (entries.hasNext()) {
                if (entries.next().isExpired(group, now)) {
                    entries.remove();
                }
            }
        }
    }

    private static final class Entry {

        private Object value;
        private long created;

        Entry(Object value, long created) {
            this.value = value;
            this.created = created;
        }

        boolean isExpired(CacheGroups group, long now) {
            return now - created > group.getTtlMillis();
        }
    }
}
