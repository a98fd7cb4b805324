/*
 * Holds, for the whole process, an offline-mode flag, a global preload-progress flag and
 * per-control progress flags, and tells registered listeners when the offline or progress state
 * changes. Each offline toggle also clears DataSourceManager's memory cache after the listeners
 * are notified. updateValue copies the current state into every SOfflineDataPreloadValue of a form
 * value. clear disposes the held subscriptions, drops the listeners and resets every flag.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SOfflineDataPreloadValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataPreloadManager {
    private static DataPreloadManager instance;
    private final CompositeDisposable compositeSubscription = new CompositeDisposable();
    /**
     * Because this is a set, a listener registered twice is notified once, and notification order
     * is not defined.
     */
    private Set<OfflineStateChangeListener> listeners = new HashSet<>();
    private boolean isOffline;
    private boolean inProgress;
    /**
     * Control ids with no entry read as false in getProgressStateByControlId.
     */
    private Map<String, Boolean> preloadControls = new HashMap<>();

    private DataPreloadManager() {
    }

    public void clear() {
        compositeSubscription.clear();
        listeners.clear();
        preloadControls.clear();
        isOffline = false;
        inProgress = false;
    }

    public static DataPreloadManager getInstance(){
        if (instance == null) {
            synchronized (DataPreloadManager.class) {
                if (instance == null) {
                    instance = new DataPreloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Flips the flag, so two calls restore the original mode; each call notifies listeners and
     * clears the cache.
     */
    public void changeOfflineState() {
        isOffline = !isOffline;
        notifyOfflineStateChanged();
    }

    public void setProgressState(boolean state) {
        // Listeners hear only real changes: setting true twice notifies once.
        if (inProgress != state) {
            inProgress = state;
            notifyProgressStateChanged();
        }
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void registerStateChangedListener(DataPreloadManager.OfflineStateChangeListener listener) {
        listeners.add(listener);
    }

    public void unregisterStateChangedListener(DataPreloadManager.OfflineStateChangeListener listener) {
        listeners.remove(listener);
    }

    public void addSubscription(Disposable s) {
        compositeSubscription.add(s);
    }

    public boolean getProgressStateByControlId(String controlId) {
        Boolean result = preloadControls.get(controlId);
        if (result == null) {
            return false;
        } else {
            return result;
        }
    }

    public void setProgressStateByControlId(boolean progressState, String controlId) {
        preloadControls.put(controlId, progressState);
    }

    private void notifyProgressStateChanged() {
        for (DataPreloadManager.OfflineStateChangeListener listener : listeners) {
            listener.onProgressStateChanged(inProgress);
        }
    }

    private void notifyOfflineStateChanged() {
        for (DataPreloadManager.OfflineStateChangeListener listener : listeners) {
            listener.onOfflineStateChanged(isOffline);
        }
        DataSourceManager.getInstance().clearMemoryCache();
    }

    public static void updateValue(final SFormValue formValue) {
        DataPreloadManager preloadManager = DataPreloadManager.getInstance();
        boolean isOffline = preloadManager.isOffline();
        // Reads the field directly; there is no getter for the global progress flag.
        boolean progress = preloadManager.inProgress;

        for (SValue value : formValue.getValues()) {
            if (value instanceof SOfflineDataPreloadValue) {
                SOfflineDataPreloadValue offlineValue = (SOfflineDataPreloadValue)value;
                offlineValue.setChecked(isOffline);
                // Preload values are always marked non-empty, whatever the state.
                offlineValue.setEmpty(false);
                offlineValue.setLoadingInProgress(progress);
            }
        }
    }

    public interface OfflineStateChangeListener {
        void onOfflineStateChanged(boolean isOffline);
        void onProgressStateChanged(boolean inProgress);
    }
}
