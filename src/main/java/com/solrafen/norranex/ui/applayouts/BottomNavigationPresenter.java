/*
 * Presenter for the bottom-bar layout. setup installs the layout's root view as the activity
 * content and then runs the shared makeContent flow. getAvailableTabs drops divider controls. When
 * more than five tabs remain, it keeps the first four on the bar and moves the rest behind a
 * "more" tab whose button and container controls are looked up in the config.
 */
package com.solrafen.norranex.ui.applayouts;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.navigation.FormManager;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationPresenter extends NavigationPresenterImpl {

    public BottomNavigationPresenter(BottomNavigationLayout layout, NorranexAppModule appModule) {
        super(layout, appModule);
    }

    @Override
    public void setup(AppCompatActivity activity, FormManager formManager, String currentTabId) {
        activity.setContentView(getLayout().getView());
        makeContent(formManager, activity, currentTabId);
    }

    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean firstFormForTab) {
        // The action bar's back navigation is enabled only when the shown form is not the first
        // one of its tab.
        actionBarPresenter.applyNavigation(activity, !firstFormForTab);
    }

    @Override
    protected List<SMenuItem> getAvailableTabs(Config config, Iterable<Control> tabs) {
        List<Control> availableTabs = new ArrayList<>();
        for (Control tab : tabs) {
            if (tab instanceof NavigationDivider) {
                continue;
            }
            availableTabs.add(tab);
        }

        List<SMenuItem> tabList = new ArrayList<>();
        List<Control> moreTabControls = new ArrayList<>();
        // Example: with 7 visible tabs the flag is true, so tabs 1 to 4 go into tabList and tabs 5
        // to 7 go into moreTabControls. The more button is then appended, giving 5 bar entries.
        // With exactly 5 tabs, all of them appear directly and no more tab is added.
        boolean isMoreTabShow = availableTabs.size() > 5;
        for (Control control : availableTabs) {
            if (isMoreTabShow && tabList.size() >= 4) {
                moreTabControls.add(control);
                // Each overflowed control is also handed to config.addControlToControlMap, since
                // it does not become a tab of its own.
                config.addControlToControlMap(control);
            } else {
                tabList.add(new SMenuItem(control));
            }
        }

        if (isMoreTabShow) {
            // The config must hold a NorranexButton under "more-tab-button" and a MoreTabControl
            // under "more-tab-control". A control of another type fails the cast.
            NorranexButton moreControl = (NorranexButton) config.getControlById("more-tab-button");
            MoreTabControl moreTabControl = (MoreTabControl) config.getControlById("more-tab-control");
            moreTabControl.setControls(moreTabControls);
            tabList.add(new SMenuItem(moreControl));
        }
        return tabList;
    }
}
