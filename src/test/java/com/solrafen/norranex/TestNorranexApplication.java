package com.solrafen.norranex;

import com.google.firebase.FirebaseApp;

import leakcanary.AppWatcher;

/**
 * The application Robolectric runs (it takes Test + the manifest's application class when there is one).
 * A device starts Firebase from its FirebaseInitProvider before Application.onCreate; Robolectric installs no
 * content provider, so that step is done here, and so is LeakCanary's, whose installer provider sets up the
 * AppWatcher that FormFragment hands itself to.
 */
public class TestNorranexApplication extends NorranexApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        if (!AppWatcher.INSTANCE.isInstalled()) {
            // Installed once per test JVM: its state outlives the test's application, and a second install throws.
            AppWatcher.INSTANCE.manualInstall(this);
        }
        resetGlideViewTag();
        resetFileProviderRoots();
        super.onCreate();
    }

    /**
     * A device starts the app once per process; here each test starts it again in the same JVM, and Glide's
     * ViewTarget refuses the app's setTagId once a previous test has loaded an image into a view.
     */
    /**
     * FileProvider keeps the folders it shares (files, cache...) in a static cache; each test's application
     * has new folders, which the cache of a previous test would not find.
     */
    private static void resetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetGlideViewTag() {
        try {
            java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
