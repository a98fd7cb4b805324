/*
 * Splash activity base that gates startup on Google Play services, then waits for app-loading
 * results posted as sticky EventBus events. onPostCreate runs the Play services check and, on
 * success, onInitialized records the start time. The activity subscribes only between onResume and
 * onPause, and because the subscriptions are sticky, the latest pending event of each type is
 * delivered on every registration. A loaded-app event is held back through a Handler until at
 * least one second has passed since onInitialized, then handed to the subclass's onAppLoaded.
 * Update requests prompt the user and restart the loader service, and load errors go to
 * onAppLoadError.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.system.Os;
import android.system.OsConstants;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.exceptions.CustomizableAppBlockedException;
import com.solrafen.norranex.application.exceptions.NewVersionAvailableException;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class BaseSplashScreen extends AppCompatActivity {

    /**
     * Weakly holds this activity, so a delayed load message still queued does not keep it alive;
     * its queue is emptied in onDestroy.
     */
    private final SplashScreenDelayHandler delayHandler = new SplashScreenDelayHandler(this);
    private static final int MSG_APP_LOADED = 0x01;
    /**
     * System.nanoTime() value taken in onInitialized; the minimum splash time is measured from
     * here.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.i("onCreate");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Marks the process as dumpable on API 21 and later; a failure is only logged, so
                // startup continues.
                Os.prctl(OsConstants.PR_SET_DUMPABLE, 1L, 0L, 0L, 0L);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // Remove already skipped states from a queue
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // On recreation from saved state the Play services check and onInitialized are skipped, so
        // startTime stays 0 and a later loaded event is passed on with no delay.
        if (savedInstanceState != null) {
            return;
        }

        // onInitialized runs only when Play services are usable; otherwise a dialog is shown and
        // the activity finishes when it is dismissed.
        if (checkGooglePlayServices(this)) {
            onInitialized();
        }
    }

    /**
     * Subclasses overriding this must call super, or startTime is never set.
     */
    protected void onInitialized() {
        startTime = System.nanoTime();
    }

    @Override
    protected void onResume() {
        Timber.v("onResume");
        super.onResume();
        // Registering here delivers any sticky load, update or error event that was posted while
        // the activity was not resumed.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppLoadedMessage message) {
        // Pads the splash to a minimum of one second: a load that took 300 ms gives a delay of 700
        // ms, while one that took 1.5 s gives 0. The sticky event is not removed here; the handler
        // removes it when the message fires.
        long loadTime = System.nanoTime() - startTime;
        long minLoadTime = TimeUnit.SECONDS.toNanos(1);
        long delay = (loadTime > minLoadTime) ? 0 : TimeUnit.NANOSECONDS.toMillis(minLoadTime - loadTime);

        Message m = new Message();
        m.what = MSG_APP_LOADED;
        m.obj = message.appModule;
        delayHandler.sendMessageDelayed(m, delay);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.AppUpdateRequest updateRequest) {
        // Removed first so that re-registering in a later onResume does not show the dialog again.
        EventBus.getDefault().removeStickyEvent(updateRequest);

        new AlertDialog.Builder(this)
            .setMessage("Update available")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmUpdate(updateRequest.request, true);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       confirmUpdate(updateRequest.request, false);
                                   }
            })
            .create()
            .show();
    }

    /**
     * Writes the user's choice into the request as state 1 (accept) or 2 (decline) and restarts
     * the loader service with that same request.
     */
    private void confirmUpdate(AppLoadRequest request, boolean update) {
        if (update) {
            request.setUpdateState(1);
        } else {
            request.setUpdateState(2);
        }

        AppLoaderService.startService(this, request);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.AppLoadError error) {
        // Removed before delegating, so the error is handled once rather than on every
        // re-registration.
        EventBus.getDefault().removeStickyEvent(error);
       onAppLoadError(error.appModule, error.appLoadRequest, error.exception);
    }

    @Override
    protected void onPause() {
        Timber.v("onPause");
        super.onPause();
        // Paired with the register call in onResume; events posted while paused stay sticky until
        // the next resume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        Timber.v("onStop");
        super.onStop();
    }

    protected abstract void onAppLoaded(NorranexAppModule appModule);

    protected abstract void onAppLoadError(NorranexAppModule appModule, AppLoadRequest request, Exception error);

    @Override
    protected void onDestroy() {
        Timber.v("onDestroy");
        // Drops any pending MSG_APP_LOADED so onAppLoaded cannot run on a destroyed activity.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Check whether play services are installed. If not make the user install them.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        // Returns true only when the status is SUCCESS; any other status shows a dialog and
        // returns false.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        int error = availability.isGooglePlayServicesAvailable(activity);

        if (error != ConnectionResult.SUCCESS) {

            Dialog errorDialog;
            // Errors the user cannot resolve get a plain non-cancelable dialog; resolvable ones
            // use the library's own error dialog with request code 9000.
            if (!availability.isUserResolvableError(error)) {
                errorDialog = new AlertDialog.Builder(activity)
                        .setMessage("Can not load Google play services.")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
            } else {
                errorDialog = availability.getErrorDialog(activity, error, 9000);
            }

            // Both dialog kinds finish the passed activity once dismissed, so startup cannot
            // continue without Play services.
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });

            errorDialog.show();

            return false;
        }
        return true;
    }

    /**
     * Back is ignored while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Maps known failures to localized messages, checked in this order; anything else falls back
     * to the exception's own message, which may be null.
     */
    protected String getLoadingErrorMessage(Throwable e) {
        if (e instanceof CustomizableAppBlockedException) {
            return getResources().getString(R.string.invitedUserAccountExpired);
        } else if (NorranexApiExceptionHelper.isUserDisabledException(e)) {
            return getResources().getString(R.string.CommandExceptionCode21);
        } else if (NorranexApiExceptionHelper.isAppDisabledException(e)) {
            return getResources().getString(R.string.CommandExceptionCode22);
        } else if (e instanceof NewVersionAvailableException) {
            return getResources().getString(R.string.updateAvailableMessage);
        } else {
            return e.getMessage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Timber.v("onNewIntent " + intent);
        super.onNewIntent(intent);
    }

    private static class SplashScreenDelayHandler extends Handler {

        private final WeakReference<BaseSplashScreen> activity;

        private SplashScreenDelayHandler(BaseSplashScreen activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may have been garbage collected while the message was delayed; in that
            // case the message is dropped.
            BaseSplashScreen activity = this.activity.get();
            if (activity == null) {
                // activity is gone
                return;
            }
            switch (msg.what) {
                case MSG_APP_LOADED:
                    // The sticky loaded event is cleared just before delivery, so a later
                    // registration does not schedule onAppLoaded again.
                    EventBus.getDefault().removeStickyEvent(BusMessages.AppLoadedMessage.class);
                    activity.onAppLoaded((NorranexAppModule)msg.obj);
                    break;
            }
        }
    }
}
