/*
 * Looks up localized strings by key in the app's own string resources and unescapes Java-style
 * escapes in the result. Nothing is loaded up front, since the resources can be read at any time.
 */
package com.solrafen.norranex.application.configloader;

import android.content.Context;
import android.content.res.Resources;

import com.solrafen.norranex.application.LocalizationProvider;

import org.apache.commons.lang3.StringEscapeUtils;

public class AssetsLocalizationsProvider extends LocalizationProvider {

    private final Context applicationContext;
    private final String packageName;

    public AssetsLocalizationsProvider(Context context) {
        // Holds the application context rather than the passed one, so no activity is retained.
        this.applicationContext = context.getApplicationContext();
        this.packageName = applicationContext.getPackageName();
    }

    @Override
    public void load() {
        // Empty, do nothing.
    }

    @Override
    public String get(String key) {
        String result;
        // getIdentifier returns 0 for an unknown key, getString(0) then throws NotFoundException,
        // and the catch below turns that into null.
        int keyId = applicationContext.getResources().getIdentifier(key, "string", packageName);
        try {
            result = escapeUnicodeString(applicationContext.getResources().getString(keyId));
        } catch (Resources.NotFoundException ignore) {
            result = null;
        }
        return result;
    }

    private static String escapeUnicodeString(String value) {
        // Every backslash-U escape becomes backslash-u before unescaping, so that \U escapes work; any other
        // capital U in the text is kept.
        String correctlyFormattedUnicodeString = value.replace("\\U", "\\u");
        return StringEscapeUtils.unescapeJava(correctlyFormattedUnicodeString);
    }
}
