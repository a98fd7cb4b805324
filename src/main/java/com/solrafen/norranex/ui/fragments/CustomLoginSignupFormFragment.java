/*
 * Shows a FormFragment as a custom login or signup form for one control id, with the theme's
 * background colour. The create method stores the id in a field and also builds the argument
 * bundle with default navigation actions and a forward direction. The id is saved and restored
 * across recreation. While the fragment is resumed it listens on the EventBus for user info
 * changes. On such a change it leaves the form by popping the back stack, unless the new login is
 * anonymous and the app module says a reload is needed.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.common.UserActivitySender;
import com.solrafen.norranex.navigation.Direction;
import com.solrafen.norranex.navigation.NavigationAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomLoginSignupFormFragment extends FormFragment {
    private String controlId;

    /**
     * Use this factory instead of the constructor. The id goes into both the field and the
     * arguments, but only the saved-state key below restores the field after recreation.
     */
    public static CustomLoginSignupFormFragment create(String controlId) {
        CustomLoginSignupFormFragment form = new CustomLoginSignupFormFragment();
        form.controlId = controlId;
        Bundle bundle = new Bundle();
        bundle.putSerializable("action_from", NavigationAction.DEFAULT);
        bundle.putSerializable("action_to", NavigationAction.DEFAULT);
        bundle.putSerializable("navigationDirection", Direction.FORWARD);
        bundle.putString("controlId", controlId);
        form.setArguments(bundle);
        return form;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());
        }
        // After recreation the field starts out null, and here it is restored before it is
        // reported.
        if (savedInstanceState != null && savedInstanceState.containsKey("CustomLoginFormControlId")) {
            controlId = savedInstanceState.getString("CustomLoginFormControlId");
        }
        // This runs every time the view is created, including after recreation.
        UserActivitySender.sendActivity("Custom login from settings", controlId);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NorranexApplication.getInstance().getAppModule().getActionBarPresenter().setDisplayHomeAsUpEnabled(getActivity(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView, under the same key.
        outState.putString("CustomLoginFormControlId", controlId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause and registering in onResume means events arrive only while the
        // form is in the foreground, and registration is never duplicated.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.UserInfoChanged message) {
        // The form stays open only when the new login is anonymous and the app module asks for a
        // reload. In every other case it is popped.
        if (!(message.loginInfo.isAnonymous() && NorranexApplication.getInstance().getAppModule()
                .shouldReloadAfterLoginChange(message.loginInfo))) {
            FragmentManager fm = getActivity().getFragmentManager();
            // When there are entries, pop inclusively to the name of the bottom entry, so the
            // stack unwinds to the most recent entry with that name and removes it too.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                fm.popBackStack();
            }
        }
    }
}
