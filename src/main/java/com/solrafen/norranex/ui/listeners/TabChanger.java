/*
 * Switches the main screen's tab through the form manager, once the tab is found in the config and
 * is not locked behind a subscription. When the activity's "mainFragment" is a FormFragment with a
 * view, the switch is handed to saveFormData to run after saving; otherwise it runs at once. The
 * result is true once the switch has run or been handed on.
 */
package com.solrafen.norranex.ui.listeners;

import android.app.Activity;
import android.app.Fragment;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.NeedSubscriptionListener;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

/**
 * Switches the main screen to another tab. With the activity given, the form shown is offered to
 * save its input first.
 */
public class TabChanger {

    /**
     * Returns false when the tab is not changed: an unknown tab, or one behind a subscription.
     */
    public boolean changeTab(final String tabId, Activity activity) {
        Config config = NorranexApplication.getConfig();
        // A null config counts as an unknown tab.
        Control tab = config != null ? config.getControlById(tabId) : null;
        if (tab == null) {
            Timber.e("Tab %s is not found in config", tabId);
            return false;
        }
        if (Utils.needSubscription(tab)) {
            // Posts the request for a subscription offer instead of switching.
            new NeedSubscriptionListener(tabId).execute();
            return false;
        }
        // Wrapped so that it can run either directly or after the form is saved.
        Executor change = () -> NorranexApplication.getFormManager().changeTab(tabId);
        Fragment fragment = activity != null ? activity.getFragmentManager().findFragmentByTag("mainFragment") : null;
        // A FormFragment without a view has no input to save, so the switch runs at once; a null
        // activity does the same.
        if (fragment instanceof FormFragment && fragment.getView() != null) {
            ((FormFragment) fragment).saveFormData(change);
        } else {
            change.execute();
        }
        return true;
    }
}
