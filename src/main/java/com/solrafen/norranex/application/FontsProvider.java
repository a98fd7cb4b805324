/*
 * load is given the names to make available; clearMemoryCache drops the typefaces held in memory.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;

import java.util.Collection;

public interface FontsProvider {

    void load(Collection<String> names);

    /**
     * Returns the first of the named typefaces that is available, or Typeface.DEFAULT.
     */
    Typeface getTypeFaceOneOf(String... names);

    void clearMemoryCache();
}
