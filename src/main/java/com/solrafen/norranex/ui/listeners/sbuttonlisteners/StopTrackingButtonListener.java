/*
 * Stops geo tracking for the button's data source by sending a stop action to TrackingService,
 * then submits the enclosing form if the button asks for it. Tracking is always stopped before the
 * submit.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.ui.view.form.FormView;

public class StopTrackingButtonListener implements Executor {
    private StopTrackingButton button;
    private Context context;
    private View parentView;

    public StopTrackingButtonListener(final StopTrackingButton button, final Context context, final View parentView) {
        this.button = button;
        this.context = context;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        stopTracking();
        doSubmit();
    }

    private void stopTracking() {
        // The id is turned into text because the service receives it as a String extra under
        // DATA_SOURCE_ID.
        final String dataSourceId = String.valueOf(getButton().getDatasourceId());
        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.norranex.ACTION.STOP");
        intent.putExtra("DATA_SOURCE_ID", dataSourceId);
        // startService delivers the intent carrying the stop action to TrackingService.
        context.startService(intent);
    }

    /**
     * Submits only when the button needs a form submit and the parent view is a FormView;
     * otherwise nothing happens. It is protected so subclasses can change the submit step.
     */
    protected void doSubmit() {
        if (getButton().isNeedSubmitForm() && parentView instanceof FormView) {
            ((FormView) parentView).formSubmit();
        }
    }

    protected StopTrackingButton getButton() {
        return button;
    }
}
