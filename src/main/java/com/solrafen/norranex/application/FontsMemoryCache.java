/*
 * In-memory map from typeface name to loaded Typeface, with clear dropping everything.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;

public interface FontsMemoryCache {

    boolean contains(String typefaceName);

    Typeface get(String typefaceName);

    void put(String typefaceName, Typeface typeface);

    void clear();
}
