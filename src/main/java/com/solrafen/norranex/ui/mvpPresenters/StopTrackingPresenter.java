/*
 * Stop-button flavour of the shared tracking presenter. It inherits service binding and state
 * handling from AbstractTrackingPresenter and only decides two things: that its hidden or disabled
 * mode applies while tracking is off, and that its icon and label never change with the tracking
 * state.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

public class StopTrackingPresenter extends AbstractTrackingPresenter<StopTrackingButton> {

    public StopTrackingPresenter(Context context, StopTrackingButton control, TrackingViewContract view) {
        super(context, control, view);
    }

    @Override
    boolean isApplyCondition() {
        // The stop button's viewing mode ("Hidden" or "Disabled") applies while nothing is tracked.
        return !isRunning();
    }

    @Override
    void updateIconAndLabel(boolean isRunning) {
        // A stop button keeps its own icon and label in both states.
    }
}
