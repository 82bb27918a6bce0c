package jalvirio.galleryvault.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class represent a least-recently-used cache of value associate with a key, when
 * the total number of values within the cache exceeds a given limit-based implementation,
 * any additional item that is added beyond the cache's capacity will cause the current
 * least recently used item in the cache to be evicted from it.
 *
 * @param <T> The type of the key.
 * @param <Y> The type of the value need in cache.
 */
public class LruCache<T, Y> {
    /**
     * Access order is true, so get and put move an entry to the end and the iterator's first entry
     * is the least recently used.
     */
    private final LinkedHashMap<T, Y> map = new LinkedHashMap<T, Y>(100, 0.75f, true);
    /**
     * Sum of sizeOf over all cached values; put, remove and trimToSize keep it in step with the
     * map.
     */
    private int size = 0;
    private final int capacity;
    private int maxSize;

    /**
     * Constructor for LRU cache.
     *
     * @param capacity The initial capacity for the cache.
     */
    public LruCache(int capacity) {
        this.capacity = capacity;
        this.maxSize = capacity;
    }

    /**
     * Current cached entries' value count.
     *
     * @return the size of cached values.
     */
    public int getSize() {
        return size;
    }

    /**
     * Obtain a value from cache according to the key.
     * if the value never cached, will return null.
     *
     * @param key the key need to obtain.
     * @return the value related to the key, or null.
     */
    public Y get(T key) {
        return map.get(key);
    }

    /**
     * Cache a key/value until the capacity has full.
     * The current least recently used item in the cache
     * will be evicted from it when exceeds the max size of cache.
     *
     * @param key   the key need to cache.
     * @param value the value need to cache.
     * @return If the given key is already in the cache when put is called, the old value
     * will be returned. Otherwise the key will simply be added to the cache and null will be
     * returned. If the value alone is at least as large as the max size, it is passed to
     * {@link #onItemEvicted} without being cached and null will be returned.
     */
    public Y put(T key, Y value) {
        // A value at least as large as maxSize is never stored; it goes straight to onItemEvicted.
        // With the default sizeOf of 1 and a capacity of 1, every put is rejected. A rejected put
        // leaves any existing entry for the key in place.
        final int itemSize = sizeOf(value);
        if (itemSize >= maxSize) {
            onItemEvicted(key, value);
            return null;
        }

        final Y result = map.put(key, value);
        if (value != null) {
            size += sizeOf(value);
        }
        // When a key is replaced, the old value's size is taken back out, so the total counts only
        // the new value.
        if (result != null) {
            size -= sizeOf(result);
        }

        evictIfNeeded();

        return result;
    }

    /**
     * Remove a key/value entry from the cache.
     *
     * @param key the key need to remove.
     * @return the old value associated with key, null if key is not cached.
     */
    public Y remove(T key) {
        final Y value = map.remove(key);
        if (value != null) {
            size -= sizeOf(value);
        }
        return value;
    }

    /**
     * Clear the cache.
     */
    public void clear() {
        trimToSize(0);
    }

    /**
     * Removes the least recently used entries until the size is no more than the given size.
     *
     * @param trimSize The size that need to store in cache, should not be a negative number.
     */
    protected void trimToSize(int trimSize) {
        while (size > trimSize) {
            Map.Entry<T, Y> last = map.entrySet().iterator().next();
            final Y value = last.getValue();
            size -= sizeOf(value);
            final T key = last.getKey();
            map.remove(key);
            onItemEvicted(key, value);
        }
    }

    /**
     * Removes the eldest entries until the total of value count
     * is no more than the max size.
     */
    private void evictIfNeeded() {
        trimToSize(maxSize);
    }

    /**
     * Query the count of entry size.
     * Subclass can override this implement, in order to cache non-one count entries.
     *
     * @param value the value is already in the cache.
     */
    protected int sizeOf(Y value) {
        return 1;
    }

    /**
     * Called when an entry is evicted from the cache. Does nothing by default,
     * but subclass can override it.
     *
     * @param key   the removed key.
     * @param value the removed value.
     */
    protected void onItemEvicted(T key, Y value) {
        // Default implement not to do anything.
    }
}
