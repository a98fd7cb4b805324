/*
 * Starts the app under Robolectric as if in a new process. Firebase and LeakCanary's watcher come
 * up first. Then Glide, FileProvider, the app's singletons and its database helpers lose whatever
 * the last test's application left in their static fields. Only after all that does the app's own
 * onCreate run. Every reset must stay above the super call, or the app's start-up would see the
 * previous test's objects.
 */
package com.solrafen.norranex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;

import androidx.core.content.FileProvider;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.ShadowDataSourceHelper;
import com.solrafen.norranex.database.orm.UserActionsTableHelper;
import com.solrafen.norranex.ui.view.DataPreloadManager;

import java.util.concurrent.atomic.AtomicInteger;

import leakcanary.AppWatcher;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application Robolectric runs (it takes Test + the manifest's application class when there is one).
 * A device starts Firebase from its FirebaseInitProvider before Application.onCreate; Robolectric installs no
 * content provider, so that step is done here, and so is LeakCanary's, whose installer provider sets up the
 * AppWatcher that FormFragment hands itself to. Glide's singleton and its view-tag flag are static: a device
 * starts each run in a new process, while Robolectric keeps them from the last test, so they start anew here.
 */
public class TestNorranexApplication extends NorranexApplication {

    @Override
    public void onCreate() {
        // Runs before super.onCreate, which is the place the class comment gives the device's
        // provider.
        FirebaseApp.initializeApp(this);
        if (!AppWatcher.INSTANCE.isInstalled()) {
            // Installed once per test JVM: its state outlives the test's application, and a second install throws.
            AppWatcher.INSTANCE.manualInstall(this);
        }
        // Glide's statics outlive the test's application here (a device starts a new process): its singleton, and
        // whether a view target was used, after which it refuses the tag id the app sets in onCreate.
        Glide.tearDown();
        // The field is set by name through reflection, so ReflectionHelpers fails here at start-up
        // if Glide's ViewTarget no longer has that static field.
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        // FileProvider keeps the folders it shares in a static cache; each test's application has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // So do the app's own singletons: the data-source manager, the offline state, the event bus and the shared database
        // helpers, whose databases closed with the last test's application.
        ReflectionHelpers.setStaticField(DataSourceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DataPreloadManager.class, "instance", null);
        // EventBus.getDefault builds a new default bus when this field is null, so each test's
        // subscribers register on a bus of their own.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Each listed helper class must declare static fields named exactly helper and
        // usageCounter, or setStaticField throws.
        for (Class<?> helper : new Class<?>[]{ShadowDataSourceHelper.class, PendingQueryHelper.class, FormSubmitTaskHelper.class,
                SaveFormValueHelper.class, UserActionsTableHelper.class}) {
            ReflectionHelpers.setStaticField(helper, "helper", null);
            // A new AtomicInteger at 0, so opens counted during the last test don't carry into
            // this one's count.
            ReflectionHelpers.setStaticField(helper, "usageCounter", new AtomicInteger(0));
        }
        // Last, so the app's own start-up sees only the cleared state above.
        super.onCreate();
    }
}
