/*
 * Looks up localized strings by key. The two-argument get returns the caller's default, with a
 * verbose log, when the string is missing or empty.
 */
package com.solrafen.norranex.application;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class LocalizationProvider {

    public String get(String key, String defaultValue) {
        String result = get(key);
        if (StringUtils.isEmpty(result)) {
            Timber.v("Localization string with key " + key + " not found");
            result = defaultValue;
        }
        return result;
    }

    abstract public String get(String key);

    abstract public void load();
}
