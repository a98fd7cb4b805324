/*
 * Keeps a tracking button's label, icon, visibility and enabled state in line with whether its
 * data source is being tracked by the tracking service. Attaching the view binds the service; on
 * connection the presenter registers itself as a callback under the control's data source id and
 * refreshes the view, and detaching removes that callback and unbinds. The bound and
 * bind-requested flags are shared by these paths and gate every call into the service. Subclasses
 * supply the label and icon for each state and decide when the control's viewing mode overrides
 * the external enabled and visible flags.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.service.geotracking.ServiceCallback;
import com.solrafen.norranex.service.geotracking.TrackingClient;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public abstract class AbstractTrackingPresenter <CONTROL extends StopTrackingButton>
        implements ServiceConnection, ServiceCallback, TrackingPresenter {

    private CONTROL control;
    private boolean isBound = false;
    private boolean isBindRequested = false;
    private TrackingClient mBoundService;
    /**
     * The context is held weakly, so binding and unbinding are skipped without error once it has
     * been collected.
     */
    private WeakReference<Context> contextRef;
    private String datasourceId;
    /**
     * Both external flags start from the view's own state at construction; changing them through
     * the setters does not refresh the view until the next state change.
     */
    private boolean isExternalEnabled;
    private boolean isExternalVisible;
    private TrackingViewContract view;


    public AbstractTrackingPresenter(Context context, CONTROL control, TrackingViewContract view) {
        this.contextRef = new WeakReference<>(context);
        this.control = control;
        this.view =  view;
        view.setPresenter(this);
        // Kept as a string because callback registration, removal and isTracked all take the id in
        // that form.
        this.datasourceId = String.valueOf(control.getDatasourceId());
        this.isExternalVisible = view.isVisible();
        this.isExternalEnabled = view.isEnabled();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Timber.d("onServiceConnected");

        // The cast requires the binder to come from TrackingService; any other binder throws
        // ClassCastException.
        mBoundService = ((TrackingService.TrackingBinder)iBinder).getService();
        mBoundService.addCallback(this, datasourceId);
        // isBound must be set before updateState, or isRunning would report false and the button
        // would show its stopped state.
        isBound = true;
        updateState();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Timber.d("onServiceDisconnected");

        // The service reference stays set, but with isBound false isRunning returns false, so the
        // view is redrawn as stopped.
        isBound = false;
        onStateChanged(false);
    }

    @Override
    public void onAttachedView() {
        doBindService();
    }

    @Override
    public void onDetachedView() {
        doUnbindService();
    }


    private void doBindService() {
        Context context = contextRef.get();
        if (context != null) {
            // bindService's result is stored, so a failed bind leaves isBindRequested false and a
            // later unbind is skipped.
            isBindRequested = context.bindService(new Intent(context, TrackingService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        Context context = contextRef.get();
        // Removing the callback only when connected avoids removing a callback that was never
        // added; unbinding only after a bind request avoids the IllegalArgumentException
        // unbindService throws for an unbound connection.
        if ((context != null) && isBindRequested) {
            if (isBound) {
                mBoundService.removeCallback(this, datasourceId);
            }
            context.unbindService(this);
            isBindRequested = false;
            isBound = false;
        }
    }

    @Override
    public final boolean isRunning() {
        // isBound is checked first, so mBoundService is not used before the first connection,
        // while it is still null.
        return isBound && mBoundService.isTracked(datasourceId);
    }

    @Override
    public void updateState() {
        onStateChanged(isRunning());
    }

    @Override
    public void setExternalEnabled(boolean isEnabled) {
        isExternalEnabled = isEnabled;
    }

    @Override
    public void setExternalVisible(boolean isVisible) {
        this.isExternalVisible = isVisible;
    }

    @Override
    public void onStateChanged(boolean value) {
        updateIconAndLabel(value);
        updateVisibility();
    }

    @Override
    public boolean isEnabled() {
        if (isApplyCondition()) {
            return isExternalEnabled && !"Disabled".equals(getControl().getViewingMode());
        } else {
            return isExternalEnabled;
        }
    }

    @Override
    public boolean isVisible() {
        if (isApplyCondition()) {
            return isExternalVisible && !"Hidden".equals(getControl().getViewingMode());
        } else {
            return isExternalVisible;
        }
    }

    private void updateVisibility() {
        // These hold the negated visible and enabled results and are passed to setHidden and
        // setDisabled.
        boolean isHidden = !isVisible();
        boolean isDisabled = !isEnabled();
        view.setHidden(isHidden);
        view.setDisabled(isDisabled);
    }

    public CONTROL getControl() {
        return control;
    }

    protected TrackingViewContract getView() {
        return view;
    }

    /**
     * When this returns false, enabled and visible depend on the external flags alone.
     */
    abstract  boolean isApplyCondition();

    abstract void updateIconAndLabel(boolean isRunning);
}
