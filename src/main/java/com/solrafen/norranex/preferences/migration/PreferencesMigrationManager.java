/*
 * Finds the migration for a preferences object by naming convention and creates it by reflection.
 * The class must sit in the PreferencesMigration package, be named after the prefs class plus
 * "Migration", implement PreferencesMigration and have a public no-argument constructor. Any
 * failure is logged and yields null, so callers must handle a missing migration.
 */
package com.solrafen.norranex.preferences.migration;

import android.content.Context;

import com.solrafen.norranex.preferences.VersionedPrefs;

import java.util.Locale;

import timber.log.Timber;

public class PreferencesMigrationManager {

    public static <T extends VersionedPrefs> PreferencesMigration<T> create(Context context, T prefs) {
        PreferencesMigration<T> result = null;
        String className = getMigrationClassName(prefs.getClass());
        ClassLoader classLoader = context.getClassLoader();
        try {
            // asSubclass throws ClassCastException when the loaded class does not implement
            // PreferencesMigration.
            Class<? extends PreferencesMigration> subclass = classLoader.loadClass(className).asSubclass(PreferencesMigration.class);
            result = subclass != null ? subclass.getConstructor().newInstance() : null;
        } catch (ClassNotFoundException ex) {
            Timber.w("Migration class for" + className + " not found");
        } catch (ClassCastException ex) {
            Timber.e("Migration class " + className + " has wrong type");
        } catch (NoSuchMethodException e) {
            Timber.e("Migration class " + className + " doesn't have default constructor");
        } catch (IllegalAccessException e) {
            Timber.e("Constructor of migration class " + className + " has wrong access modifier");
        } catch (Exception e) {
            Timber.e("Can not instantiate migration class " + className);
        }

        return result;
    }

    private static String getMigrationClassName(Class<?> prefsClass) {
        // For example, AppPrefs yields
        // "com.solrafen.norranex.preferences.migration.AppPrefsMigration".
        return String.format(Locale.US, "%s.%s%s",
                PreferencesMigration.class.getPackage().getName(), prefsClass.getSimpleName(), "Migration");
    }

}
