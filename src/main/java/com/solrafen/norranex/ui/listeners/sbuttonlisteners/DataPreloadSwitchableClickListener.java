/*
 * Preload button that also toggles offline mode. In offline mode a tap only flips the offline
 * state; otherwise it preloads data and switches to offline after a successful load, showing
 * progress on the button's view.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.ui.view.SOfflineButtonProgressView;

public class DataPreloadSwitchableClickListener extends DataPreloadClickListenerBase {
    private final SOfflineButtonProgressView view;

    public DataPreloadSwitchableClickListener(Context context, DataPreloadButton button, SOfflineButtonProgressView view) {
        super(context, button);
        this.view = view;
    }

    @Override
    public void execute() {
        if(DataPreloadManager.getInstance().isOffline()) {
            DataPreloadManager.getInstance().changeOfflineState();
        } else {
            super.execute();
        }
    }

    @Override
    protected void onSuccessLoading() {
        super.onSuccessLoading();
        DataPreloadManager.getInstance().changeOfflineState();
    }

    @Override
    protected void updateLoadingProgress(boolean showProgress) {
        // Sets the global progress state as well as the per-control one, then shows or hides the
        // indicator on the view.
        DataPreloadManager.getInstance().setProgressState(showProgress);
        view.showLoadingIndicator(showProgress);
    }
}
