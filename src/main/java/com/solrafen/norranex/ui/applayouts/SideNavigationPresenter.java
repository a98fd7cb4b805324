/*
 * Drives SideNavigationLayout. setup sets the activity content, fills the drawer header from the
 * current user and config, wires the action bar toggle and then builds the tabs through
 * makeContent, which adds the settings entry when the config asks for it. getAvailableTabs turns
 * the control list into menu items and starts a new group id after each NavigationDivider. As the
 * account button listener, it opens a login form or login dialog when no user is logged in, and
 * otherwise asks the user to confirm logout.
 */
package com.solrafen.norranex.ui.applayouts;

import android.app.Activity;
import android.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatActivity;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class SideNavigationPresenter extends NavigationPresenterImpl implements SideNavigationLayout.OnUserChangeListener {

    public SideNavigationPresenter(SideNavigationLayout layout, NorranexAppModule appModule) {
        super(layout, appModule);
    }

    @Override
    public void setup(AppCompatActivity activity, FormManager manager, String selectedTabId) {
        activity.setContentView(getLayout().getView());

        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();

        getLayout().setUserName(userInfo.getName());
        getLayout().setUserEmail(userInfo.getEmail());
        // Compared by reference with the EMPTY_USER sentinel, so any other instance counts as
        // logged in.
        getLayout().setUserStatus(userInfo != UserLoginInfo.EMPTY_USER);

        Config config = getAppModule().getConfig();
        // Config may be null here; the config-dependent header settings below are then skipped.
        boolean showLoginButton = config != null && config.isShowLoginButtonOnFirstTab();
        getLayout().setShowLoginButton(showLoginButton);
        getLayout().setUserChangeListener(this);

        if (config != null) {
            NavigationSettings navigationSettings = config.getNavigationSettings();
            AsyncDrawable headerDrawable = new AsyncDrawable(navigationSettings.getHeaderImageUrl(),
                    getLayout().getView().getResources());
            getLayout().setHeaderImage(headerDrawable);
            boolean showSideNavigationUserInfo = navigationSettings.isShowSideNavigationUserInfo();
            getLayout().setShowUserInfo(showSideNavigationUserInfo);
        }

        // The drawer and its toggle are wired before makeContent builds the tabs.
        getLayout().applyActionBarNavigation(activity);

        makeContent(manager, activity, selectedTabId);
    }

    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean oneForm) {
        actionBarPresenter.applyNavigation(activity, true);
        // The action bar presenter is always called with true, while the drawer indicator is
        // enabled only when oneForm is true.
        getLayout().setHamburgerEnabled(oneForm);
    }

    @Override
    protected SideNavigationLayout getLayout() {
        return (SideNavigationLayout) super.getLayout();
    }

    @Override
    protected void makeContent(FormManager manager, AppCompatActivity activity, String selectedTabId) {
        // Runs after the base tabs are built, so the settings item is appended last.
        super.makeContent(manager, activity, selectedTabId);

        Config config = getAppModule().getConfig();
        boolean showSettingsTab = config != null && config.isShowSettingsButtonOnFirstTab();
        if (showSettingsTab) {
            getLayout().addSettingsTab(activity);
        }
    }

    @Override
    List<SMenuItem> getAvailableTabs(Config config, Iterable<Control> tabs){
        List<SMenuItem> result = new ArrayList<SMenuItem>();

        // Group ids start at 100 and grow by 100 per divider, and dividers themselves are not
        // added. For [A, divider, B, C, divider, divider, D], A gets 100, B and C get 200 and D
        // gets 400.
        int tabGroup = 100;

        for (Control control : tabs) {
            if (control instanceof NavigationDivider) {
                tabGroup += 100;
            } else {
                result.add(new SMenuItem(tabGroup, control));
            }
        }

        return result;
    }

    @Override
    public void onUserChange() {
        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        if (userInfo == UserLoginInfo.EMPTY_USER) {
            Config config = getAppModule().getConfig();
            // A non-blank default login form id is pushed as a form; otherwise a LoginFragment
            // dialog is shown.
            if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
                NorranexApplication.getFormManager().pushForm(sFormValue);
            } else {
                // Requires the layout view's context to be an Activity, since the dialog needs its
                // fragment manager.
                Activity activity = (Activity) getLayout().getView().getContext();
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                LoginFragment newFragment = new LoginFragment();
                newFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        refreshApp();
                    }
                });
                newFragment.show(ft, "user_info_fragment");
            }
        } else {
            LoginUtils.logoutConfirmation(getLayout().getView().getContext());
        }
    }

    protected void refreshApp() {
        // Posted as a sticky event, so subscribers that register after the post still receive the
        // refresh request.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }


}
