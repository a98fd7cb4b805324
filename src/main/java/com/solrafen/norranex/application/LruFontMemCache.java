/*
 * Implements FontsMemoryCache with Android's LruCache. By default LruCache counts each entry as
 * size 1, so at most 20 typefaces are held. Putting a 21st evicts the least recently used one.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;
import android.util.LruCache;

/**
 * Keeps the most recently used typefaces in memory.
 */
public class LruFontMemCache implements FontsMemoryCache {

    private final LruCache<String, Typeface> cache = new LruCache<>(20);

    @Override
    public boolean contains(String typefaceName) {
        // get also marks the entry as recently used; because LruCache rejects null values, a
        // stored name never reads back as null until it is evicted.
        return cache.get(typefaceName) != null;
    }

    @Override
    public Typeface get(String typefaceName) {
        return cache.get(typefaceName);
    }

    @Override
    public void put(String typefaceName, Typeface typeface) {
        cache.put(typefaceName, typeface);
    }

    @Override
    public void clear() {
        cache.evictAll();
    }
}
