/*
 * Each start runs onHandleIntent on the worker thread. It reads the auto-update form id from the
 * config, looks up the control with that id and, if it is a UniversalForm, hands it to
 * ShadowSubmitter and calls submit. A missing config or id ends the call silently; an id that
 * names no control, or a control of another type, is logged first.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.submit.ShadowSubmitter;

import timber.log.Timber;

/**
 * Submits the config's auto-update form in the background, without showing it, when the app comes
 * back to the foreground.
 */
public class ShadowSubmitService extends IntentService {

    public ShadowSubmitService() {
        super(ShadowSubmitService.class.getSimpleName());
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, ShadowSubmitService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Config config = NorranexApplication.getConfig();
        if (config == null || config.getAutoUpdateFormId() == null) {
            return;
        }
        Control control = config.getControlById(config.getAutoUpdateFormId());
        if (!(control instanceof UniversalForm)) {
            Timber.e("Auto-update form %s is not found", config.getAutoUpdateFormId());
            return;
        }
        // onHandleIntent runs on the IntentService's own handler thread, so the looper handed to
        // the submitter is that thread's.
        new ShadowSubmitter((UniversalForm) control, Looper.myLooper()).submit();
    }
}
