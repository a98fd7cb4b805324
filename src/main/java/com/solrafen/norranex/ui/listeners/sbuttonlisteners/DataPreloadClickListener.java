/*
 * Adapts the base data-preload listener to a single SView, disabling the view while loading is in
 * progress and enabling it again when loading stops.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.ui.view.SView;

public class DataPreloadClickListener extends DataPreloadClickListenerBase {
    private final SView view;

    public DataPreloadClickListener(Context context, DataPreloadButton button, SView view) {
        super(context, button);
        this.view = view;
    }

    @Override
    void updateLoadingProgress(boolean isInProgress) {
        view.setViewEnabled(!isInProgress);
    }

}
