/*
 * Creates AdvancedSearchFragment as a dialog for the control, passing the control's id in the
 * arguments and the Refreshable on the instance.
 */
package com.solrafen.norranex.ui.listeners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.fragments.AdvancedSearchFragment;

/**
 * Opens the advanced search dialog of a control; the refreshable reloads once a search is applied.
 */
public class AdvancedSearchClickListener implements View.OnClickListener {

    private final AdvancedControl control;
    private final Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl control, Refreshable refreshable) {
        this.control = control;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View view) {
        // The view's context must be an Activity, as for the list toolbar's search button.
        FragmentTransaction ft = ((Activity) view.getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
        // Set on the instance rather than in the arguments, so it is lost if the system recreates
        // the dialog.
        advancedSearchFragment.setRefreshable(refreshable);

        Bundle b = new Bundle();
        // The control is passed by its id, not as an object, under the key "guid".
        b.putString("guid", control.getControlId());
        advancedSearchFragment.setArguments(b);

        // show commits the transaction itself, so no separate commit is needed.
        advancedSearchFragment.show(ft, "dialog");
    }
}
