package com.evsanor.pressreader.android.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe in-memory cache of at most capacity entries, each with its own expiry time. When
 * the cache is full, the least recently used entry is dropped.
 */
public class Cache<T> {

    private static class Entry<T> {
        final long expiresAt;
        final T value;

        Entry(long expiresAt, T value) {
            this.expiresAt = expiresAt;
            this.value = value;
        }
    }

    private final LinkedHashMap<String, Entry<T>> mEntries;

    public Cache(final int capacity) {
        // Access order, so get() marks an entry as recently used.
        mEntries = new LinkedHashMap<String, Entry<T>>(capacity + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry<T>> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * Returns null when the key is absent or its entry has expired. An expired entry is removed.
     */
    public synchronized T get(String key) {
        Entry<T> entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt != 0 && entry.expiresAt <= System.currentTimeMillis()) {
            mEntries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * @param expiresAt time in milliseconds since the epoch after which the entry is dropped;
     *                  0 keeps it until it is evicted or the cache is cleared.
     */
    public synchronized void add(String key, long expiresAt, T value) {
        mEntries.put(key, new Entry<T>(expiresAt, value));
    }

    public synchronized void clear() {
        mEntries.clear();
    }
}
