/*
 * Shows forms on the main screen by swapping the FormFragment in the content frame for a new one
 * built from each transition. Before the swap, it stores the state of the form being left on that
 * form's entry, and it passes the target's saved state and any returned result to the new fragment
 * as arguments. Once the swap is committed, the registered callback is told. The activity is held
 * only weakly.
 */
package com.solrafen.norranex.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.navigation.transaction.Transition;
import com.solrafen.norranex.ui.fragments.FormFragment;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Shows the forms of the main screen: each transition replaces the form fragment in the screen's
 * content frame with one for the form it leads to.
 */
public class AppDispatcher implements Dispatcher {

    /**
     * A weak reference, so a dispatcher that is still registered does not keep a destroyed
     * activity alive; once the activity is collected, dispatch does nothing.
     */
    private final WeakReference<Activity> activityRef;
    private TransactionCallback callback;

    public AppDispatcher(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setCallback(TransactionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void dispatch(Transition transition) {
        Activity activity = activityRef.get();
        // A missing or finishing activity, or a transition with no target, drops the transition
        // without saving state or calling the callback.
        if (activity == null || activity.isFinishing() || transition.to == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The same tag is used in the replace below, so this finds the fragment the previous
        // dispatch put there.
        Fragment current = fragmentManager.findFragmentByTag("mainFragment");
        // The form left behind keeps its state, so it comes back as it was.
        if (transition.from != null && current instanceof FormFragment && current.getView() != null) {
            transition.from.state = ((FormFragment) current).getFormState();
        }

        FormFragment fragment = new FormFragment();
        fragment.setArguments(createArguments(transition));
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The slide only plays when going forward over an existing form; going back, or
            // showing the first form, replaces the fragment without an animation.
            if (transition.direction == Direction.FORWARD && current != null) {
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
            }
            // commitAllowingStateLoss still commits after the activity has saved its state, so a
            // form can be shown even while the screen is being paused, at the price of the change
            // being lost if the activity is recreated.
            fragmentTransaction
                    .replace(R.id.app_content, fragment, "mainFragment")
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            // When the transaction throws, the error is logged and the callback is skipped, since
            // no form was shown.
            Timber.e(e, "Cannot show form %s", transition.to.formValue.getControlId());
            return;
        }
        // Called only after a commit, so listeners know the new fragment is in place.
        if (callback != null) {
            callback.onTransactionCompleted();
        }
    }

    /**
     * The arguments FormFragment reads: the form, how it is reached, its saved state and the value
     * a closed form hands back to it.
     */
    private Bundle createArguments(Transition transition) {
        Bundle arguments = new Bundle();
        // The form is passed by control id and action, so FormFragment builds its form from these,
        // not from a shared object.
        arguments.putString("controlId", transition.to.formValue.getControlId());
        arguments.putSerializable("action_to", transition.to.action);
        arguments.putSerializable("action_from", transition.actionFrom);
        arguments.putSerializable("navigationDirection", transition.direction);
        if (transition.to.startArguments != null) {
            arguments.putBundle("start_arguments", transition.to.startArguments);
        }
        if (transition.to.state != null) {
            // The state saved when this form was last covered, so it reopens as it was left.
            arguments.putSerializable("mainSaveState", transition.to.state);
        }
        if (transition.formResult != null) {
            arguments.putSerializable("formResult", transition.formResult);
            // The opening arguments of the form that just closed are sent only along with a
            // result, so the form that gets the result can tell which request it answers.
            if (transition.from != null && transition.from.startArguments != null) {
                arguments.putBundle("returned_start_arguments", transition.from.startArguments);
            }
        }
        return arguments;
    }
}
