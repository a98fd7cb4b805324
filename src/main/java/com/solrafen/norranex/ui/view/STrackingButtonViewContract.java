/*
 * STrackingButtonViewContract is a button view whose visible and enabled state is decided by a
 * TrackingPresenter. The external visible and enabled conditions are passed to the presenter, and
 * the view applies the presenter's combined result. setPresenter must run before the view is
 * attached, refreshed or given those conditions, because those calls use the presenter directly.
 * Attach and detach are forwarded to the presenter.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.ui.mvpPresenters.TrackingPresenter;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

public class STrackingButtonViewContract extends SCustomButtonView<SImageValue, StopTrackingButton> implements TrackingViewContract {

    private TrackingPresenter trackingPresenter;

    public STrackingButtonViewContract(Context context, StopTrackingButton button) {
        super(context, button);
    }

    @Override
    public void setPresenter(TrackingPresenter presenter) {
        this.trackingPresenter = presenter;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void setIcon(String imageUrl) {
        super.setIcon(imageUrl);
    }

    @Override
    public void setIcon(String imageUrl, String label) {
        // Besides the icon, this overload writes the label into the linked label's value and
        // applies it, if a linked label exists.
        super.setIcon(imageUrl);

        SView labelView = getLinkedLabel();
        if (labelView != null) {
            SValue value = labelView.getValue();
            value.setTextValue(label);
            labelView.setValue(value);
        }
    }

    @Override
    public void refresh() {
        trackingPresenter.updateState();
    }

    @Override
    public void setVisible(boolean visibleCondition) {
        // The presenter records the external condition first, and the view then applies whatever
        // visibility the presenter decides.
        trackingPresenter.setExternalVisible(visibleCondition);
        super.setVisible(trackingPresenter.isVisible());
    }

    /**
     * Skips the presenter and passes the inverted flag straight through as visibility.
     */
    @Override
    public void setHidden(boolean isHidden) {
        super.setVisible(!isHidden);
    }

    @Override
    public void setEnabled(boolean enableCondition) {
        trackingPresenter.setExternalEnabled(enableCondition);
        super.setEnabled(trackingPresenter.isEnabled());
    }

    /**
     * Skips the presenter and passes the inverted flag straight through as the enabled state.
     */
    @Override
    public void setDisabled(boolean isDisabled) {
        super.setEnabled(!isDisabled);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        trackingPresenter.onAttachedView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter is notified before the base detach runs; on attach, it is notified after
        // the base attach.
        trackingPresenter.onDetachedView();
        super.onDetachedFromWindow();
    }

    public boolean isRunning() {
        return trackingPresenter.isRunning();
    }
}
