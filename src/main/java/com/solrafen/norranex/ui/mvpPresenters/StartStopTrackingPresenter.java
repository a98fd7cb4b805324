/*
 * Tracking button presenter that shows the start or stop label and image depending on whether
 * tracking runs, as text or as an icon by control type.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

public class StartStopTrackingPresenter extends AbstractTrackingPresenter<TrackingButton> {


    public StartStopTrackingPresenter(Context context, TrackingButton control, TrackingViewContract view) {
        super(context, control, view);
    }

    @Override
    boolean isApplyCondition() {
        // The viewing mode only takes effect for Start-mode buttons while tracking runs; in every
        // other case only the external flags count.
        return  "Start".equals(getControl().getButtonMode()) && isRunning();
    }

    @Override
    void updateIconAndLabel(boolean isRunning) {
        String label;
        String imageUrl;
        TrackingButton control = getControl();
        if (isRunning) {
            imageUrl = control.getStopImage();
            label = control.getStopLabel();
        } else {
            imageUrl = control.getStartImage();
            label = control.getStartLabel();
        }
        // Text buttons get the label alone; every other control type gets the image URL together
        // with the label.
        if (ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            getView().setText(label);
        } else {
            getView().setIcon(imageUrl, label);
        }
    }


}
