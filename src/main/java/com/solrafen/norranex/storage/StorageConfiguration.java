/*
 * Immutable settings for the storage layer, produced through Builder. They hold the app key used
 * as a folder name, the app label read from the package manager, the filename generator and the
 * application context. build() fills in a missing generator before copying the values, so a built
 * configuration always has a generator.
 */
package com.solrafen.norranex.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class StorageConfiguration {

    private final String appKey;
    private final String appLabel;
    private final FilenameGenerator filenameGenerator;
    private final Context applicationContext;

    /**
     * Private, so every instance goes through Builder.build() and has already had its empty fields
     * filled.
     */
    private StorageConfiguration(final Builder builder) {
        this.appKey = builder.getAppKey();
        this.appLabel = builder.getApplicationLabel();
        this.filenameGenerator = builder.getFilenameGenerator();
        this.applicationContext = builder.getApplicationContext();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public FilenameGenerator getFilenameGenerator() {
        return filenameGenerator;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static class Builder {
        /**
         * When setAppKey is not called, every keyed folder is nested under "DEFAULT".
         * setAppKey("") puts files directly into the base folders instead.
         */
        private String appKey = "DEFAULT";

        private FilenameGenerator filenameGenerator;
        private Context applicationContext;

        public Builder(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Evaluated when build() runs. If getApplicationInfo returns null, the label is
         * "(unknown)", and that string becomes a folder name in ExternalAndroidStorage.
         */
        private String getApplicationLabel() {
            final ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
            return applicationInfo != null
                    ? String.valueOf(applicationContext.getPackageManager().getApplicationLabel(applicationInfo))
                    : "(unknown)";
        }

        public String getAppKey() {
            return appKey;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public FilenameGenerator getFilenameGenerator() {
            return filenameGenerator;
        }

        /**
         * A null generator becomes Md5FilenameGenerator, which turns a key into a base-36 MD5
         * name.
         */
        private void initEmptyFields() {
            if (filenameGenerator == null) {
                filenameGenerator = new Md5FilenameGenerator();
            }
        }

        /**
         * Fills defaults first so the private constructor copies complete values.
         */
        public StorageConfiguration build() {
            initEmptyFields();
            return new StorageConfiguration(this);
        }
    }

}
