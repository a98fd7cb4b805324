/*
 * Routes navigation transitions for the settings screen. Only forward moves are handled. When the
 * target control, looked up by id in the application config, is a login control, a login/signup
 * form fragment is swapped into the given container with a slide animation and the change is
 * pushed on the back stack. All other transitions are ignored. The activity is held weakly, so
 * each dispatch checks that it still exists and is not finishing before using its fragment
 * manager.
 */
package com.solrafen.norranex.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.navigation.transaction.Forward;
import com.solrafen.norranex.navigation.transaction.Transition;
import com.solrafen.norranex.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class SettingsDispatcher implements Dispatcher {

    /**
     * Weak so the dispatcher never keeps a closed activity alive; get() may return null at any
     * time, which is why dispatch re-checks it before each use.
     */
    private WeakReference<Activity> fragmentActivityRef;
    private int containerId;


    public SettingsDispatcher(Activity fragmentActivity, int containerId) {
        this.containerId = containerId;
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }


    @Override
    public void dispatch(Transition transition) {
        if (!(transition instanceof Forward)) {
            return;
        }
        Forward forward = (Forward)transition;
        String nextControlId = forward.to.formValue.getControlId();
        Control nextControl = NorranexApplication.getConfig().getControlById(nextControlId);
        if (nextControl instanceof LoginControl) {
            Fragment fragment = CustomLoginSignupFormFragment.create(nextControlId);
            if (fragmentActivityRef.get() == null) {
                return;
            }
            if (fragmentActivityRef.get().isFinishing()) {
                return;
            }

            try {
                FragmentManager fragmentManager = fragmentActivityRef
                        .get()
                        .getFragmentManager();

                // Every fragment this dispatcher adds uses the tag "settingsFragment", so this
                // finds the one currently shown in the container, if any.
                Fragment f = fragmentManager.findFragmentByTag("settingsFragment");
                // The back stack entry is named after the fragment being replaced, or after the
                // new fragment when none is shown yet. For example, the first login screen records
                // its own class name and the next one records the previous fragment's class name.
                String tag = f != null ? f.getClass().getName() : fragment.getClass().getName();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.addToBackStack(tag);
                transaction
                        .replace(containerId, fragment, "settingsFragment")
                        .commit();
            } catch (Exception e) {
                // Any exception from the fragment manager is only logged, so the transition is
                // dropped and the caller never sees the failure.
                Timber.e(e);
            }

        }
    }
}
