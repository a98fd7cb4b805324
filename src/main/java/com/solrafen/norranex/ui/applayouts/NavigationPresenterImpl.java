/*
 * Shared tab logic for navigation presenters. makeContent clears the layout, filters the config
 * tabs by visibility formulas and user type, lets the subclass pick the items to show, and
 * registers each item with the FormManager. It then chooses the starting tab and either shows an
 * empty message or fills the layout. Tab changes, from makeContent or from the layout through
 * changeTab, are announced as sticky ChangeTab events on the default EventBus. tabIndex records
 * the current position in the list last built.
 */
package com.solrafen.norranex.ui.applayouts;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.formulas.TabsVisibilityManager;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.utils.Utils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class NavigationPresenterImpl implements NavigationPresenter, OnTabChangeListener {
    private final NavigationLayout layout;
    private final NorranexAppModule appModule;

    /**
     * Position in the item list built by makeContent. It starts at 0, makeContent resets it, and
     * changeTab updates it.
     */
    private int tabIndex = 0;

    public NavigationPresenterImpl(NavigationLayout layout, NorranexAppModule appModule) {
        this.layout = layout;
        this.appModule = appModule;
    }

    protected NavigationLayout getLayout() {
        return layout;
    }

    protected NorranexAppModule getAppModule() {
        return appModule;
    }

    @Override
    public boolean backButtonPressed() {
        return getLayout().backButtonPressed();
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        return getLayout().optionsItemSelected(item);
    }

    @Override
    public int getCurrentTabIndex() {
        return tabIndex;
    }

    protected void makeContent(final FormManager formManager, AppCompatActivity activity, String currentTab) {
        // The layout is cleared before the config check, so a null config leaves the layout with
        // no tabs and posts no event.
        layout.clear();
        String userType = appModule.getUserCredentialsProvider().getUserInfo().getUserType();
        Config config = appModule.getConfig();
        if (config == null) {
            return;
        }

        List<SMenuItem> menuItems = getAvailableTabs(config, calculatingFormulas(config.getTabs(), userType));
        for (SMenuItem item : menuItems) {
            // Tabs the FormManager already knows are skipped, so calling makeContent again does
            // not add them twice.
            if (!formManager.containsTab(item.control.getControlId())) {
                formManager.addTab(item.control);
            }
        }

        tabIndex = getCurrentTabIndex(menuItems, currentTab);

        if (menuItems.isEmpty()) {
            String localString = Utils.getLocalString("noAccessTabLabel");
            // This cast requires the activity to implement NorranexContext.
            float smallFontSize = ((NorranexContext) activity).getNorranexResources().getFontSize(config.getInitTextSize());
            getLayout().showEmptyMessage(localString, smallFontSize);
            return;
        }
        getLayout().addTabs(menuItems);
        // On a first run the tab is selected before setTabListener, so the layout has no listener
        // to forward this selection. The sticky event below covers that case instead.
        layout.setCurrentTab(tabIndex);
        layout.setTabListener(this);

        boolean isCurrentTabNull = StringUtils.isBlank(currentTab);
        String form = menuItems.get(tabIndex).control.getControlId();
        // Example: a requested tab "orders" that is not shown resolves to index 0. If item 0 is
        // "home", the ids differ, so a ChangeTab event for "home" is posted. A blank request
        // always posts.
        if (isCurrentTabNull || !form.equals(currentTab)) {
            EventBus.getDefault().postSticky(new BusMessages.ChangeTab(form));
        }
    }

    private int getCurrentTabIndex(List<NavigationPresenterImpl.SMenuItem> menuItems, final String currentTab) {
        final boolean isCurrentTabNull = StringUtils.isBlank(currentTab);

        // With no requested tab, the first tab that needs no subscription wins. Otherwise, the tab
        // with the requested id wins, but only if it needs no subscription. When nothing matches,
        // index 0 is used even if that tab needs a subscription.
        int index = Iterables.indexOf(menuItems, item -> {
            Control control = item.control;

            if (isCurrentTabNull) {
                return !Utils.needSubscription(control);
            }
            return currentTab.equals(control.getControlId()) && !Utils.needSubscription(control);
        });

        return index == -1 /*not found*/ ? 0 : index;
    }

    private Iterable<Control> calculatingFormulas(List<Control> tabs, final String userType) {
        Map<String, Boolean> visibilities = new TabsVisibilityManager(tabs).recalculateAll();
        // Null entries are dropped and dividers are always kept; BottomNavigationPresenter removes
        // them later. A formula result decides visibility when one exists for the id. Otherwise a
        // tab is visible only if it has allowed user types and they include userType.
        return FluentIterable.from(tabs).filter(input -> {
            if (input == null) {
                return false;
            }

            if (input instanceof NavigationDivider) {
                return true;
            }

            String controlId = input.getControlId();
            boolean visible;
            if (visibilities.containsKey(controlId)) {
                visible = visibilities.get(controlId);
            } else {
                UserTypeSettings allowedUserTypes = input.getAllowedUserTypes();
                visible = allowedUserTypes != null && allowedUserTypes.isTypeAllowed(userType);
            }
            return visible;
        });
    }

    /**
     * Receives the filtered tabs, with dividers included, and returns the items to show, in order.
     * Positions in the returned list are what tabIndex and changeTab refer to.
     */
    abstract List<NavigationPresenterImpl.SMenuItem> getAvailableTabs(Config config, Iterable<Control> tabs);

    @Override
    public void changeTab(int position, String formId) {
        // The layout calls this on both selection and reselection, so the event is posted again
        // even when the tab is unchanged.
        this.tabIndex = position;
        BusMessages.ChangeTab event = new BusMessages.ChangeTab(formId);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * NavigationItem for menu
     */
    static class SMenuItem {
        /**
         * Equality and hashCode combine groupId and control. The single-argument constructor
         * leaves groupId at 0.
         */
        Control control;
        int groupId = 0;

        public SMenuItem(int groupId, Control control) {
            this.groupId = groupId;
            this.control = control;
        }

        public SMenuItem(Control control) {
            this.control = control;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SMenuItem)) {
                return false;
            }

            SMenuItem navigationItem = (SMenuItem) o;

            if (groupId != navigationItem.groupId) {
                return false;
            }
            return control != null ? control.equals(navigationItem.control) : navigationItem.control == null;
        }

        @Override
        public int hashCode() {
            int result = groupId;
            result = 31 * result + (control != null ? control.hashCode() : 0);
            return result;
        }
    }

}
