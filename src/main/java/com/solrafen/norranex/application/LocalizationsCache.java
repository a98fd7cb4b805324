/*
 * Stores one map of localized strings as a whole, saving and loading it in one piece.
 */
package com.solrafen.norranex.application;

import java.util.Map;

public interface LocalizationsCache {

    boolean isEmpty();

    /**
     * Returns null when nothing is cached.
     */
    Map<String, String> load();

    void save(Map<String, String> localizations);
}
