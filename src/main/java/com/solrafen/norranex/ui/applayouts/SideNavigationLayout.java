/*
 * Builds a drawer-based navigation screen by inflating a drawer container, placing the supplied
 * root view inside it and styling the header, menu and backgrounds from the decoration provider.
 * Tabs become menu items whose ids are 1000 plus their position, and a map links each id to a
 * control id. Item selection and setCurrentTab both look up that map and report the position and
 * control id to the tab listener. applyActionBarNavigation must run before optionsItemSelected,
 * backButtonPressed, item selection and setHamburgerEnabled, because it assigns drawerLayout and
 * hamburger. The header's account button forwards taps to the user change listener.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SideNavigationLayout implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, NavigationLayout {

    private DrawerLayout drawerLayout;

    private final ViewGroup navigationLayout;

    private NavigationView navigationView;

    private final RootViewHolder holder;

    private DecorationLayoutProvider layoutProvider;

    private ActionBarDrawerToggle hamburger;

    private OnTabChangeListener listener;

    /**
     * Keys are menu item ids (1000 + tab position) and values are control ids; addTabs fills it
     * and clear empties it. An id with no entry, such as the settings item, makes notifyTabChanged
     * return false.
     */
    private Map<Integer, String> itemIdToControlIdMap = new HashMap<Integer, String>();

    private final TextView userName;

    private final TextView userEmail;

    private final ImageView accountSwitcher;

    private final View navigationHeader;

    private OnUserChangeListener userChangeListener;

    public SideNavigationLayout(RootViewHolder holder, DecorationLayoutProvider layoutProvider) {
        this.holder = holder;

        this.layoutProvider = layoutProvider;

        // Inflated without a parent, then the root view is inserted at index 0 so it comes ahead
        // of, and draws beneath, the layout's own children such as the navigation view.
        navigationLayout = (ViewGroup) LayoutInflater.from(holder.getRootView().getContext()).inflate(R.layout.navigation_side_app_layout, null);
        navigationLayout.addView(holder.getRootView(), 0);

        navigationView = (NavigationView) navigationLayout.findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        // The header view is expected at index 0 of the navigation view; the user name, email and
        // account button are all looked up inside it.
        navigationHeader = navigationView.getHeaderView(0);
        userName = (TextView) navigationHeader.findViewById(R.id.user_name);
        userEmail = (TextView) navigationHeader.findViewById(R.id.user_email);
        userName.setTextColor(layoutProvider.getHeaderColor());
        userEmail.setTextColor(layoutProvider.getHeaderColor());
        userName.setTypeface(layoutProvider.getHeaderFont());
        userEmail.setTypeface(layoutProvider.getHeaderFont());

        accountSwitcher = (ImageView) navigationHeader.findViewById(R.id.account_switcher);

        accountSwitcher.setOnClickListener(this);
        accountSwitcher.setColorFilter(layoutProvider.getHeaderColor(), PorterDuff.Mode.SRC_IN);

        // design_navigation_view is the material library's internal RecyclerView inside
        // NavigationView, so an item decoration added here can restyle its rows.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.findViewById(R.id.design_navigation_view);
        navigationMenuView.addItemDecoration(new DividerItemDecoration(layoutProvider.getDividerColor()));

        holder.getContentView().setBackgroundColor(layoutProvider.getBackgroundColor());
        navigationView.setItemTextColor(layoutProvider.getItemTextColor());
        navigationView.setItemIconTintList(layoutProvider.getItemIconTintList());
        navigationView.setItemBackground(layoutProvider.getItemBackground());
        navigationView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
    }

    @Override
    public View getView() {
        return navigationLayout;
    }

    @Override
    public void clear() {
        itemIdToControlIdMap.clear();
        navigationView.getMenu().clear();
    }

    @Override
    public void setCurrentTab(int position) {
        // Position and item id differ by the fixed 1000 offset: position 2 becomes id 1002, which
        // notifyTabChanged turns back into changeTab(2, controlId). Checking by index relies on
        // tabs being the first items in the menu.
        notifyTabChanged(position + 1000);
        navigationView.getMenu().getItem(position).setChecked(true);
    }

    protected void applyActionBarNavigation(final AppCompatActivity activity) {
        // The cast requires the inflated navigation_side_app_layout root to be a DrawerLayout.
        drawerLayout = (DrawerLayout) navigationLayout;

        // The two zero arguments are the open and close description resources.
        hamburger = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    Utils.hideKeyboard(activity, focus);
                }
            }
        };

        hamburger.setDrawerIndicatorEnabled(true);

        drawerLayout.setDrawerListener(hamburger);
        // syncState is posted rather than called directly, so the indicator is synced after the
        // current setup work has finished.
        navigationLayout.post(new Runnable() {
            @Override
            public void run() {
                hamburger.syncState();
            }
        });

        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button, opening or closing the drawer; true means the
        // item was consumed.
        return hamburger.onOptionsItemSelected(item);
    }

    @Override
    public boolean backButtonPressed() {
        return closeDrawer();
    }

    /**
     * Returns true only when the start drawer was open and has been closed, so a back press is
     * consumed just in that case.
     */
    private boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void showEmptyMessage(String message, float pixels) {
        // Each call adds another full-size, centred TextView on top of the content view.
        Context context = holder.getContentView().getContext();
        TextView messageText = new TextView(context);
        // The size is taken as raw pixels, not scaled pixels.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        messageText.setText(message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextColor(layoutProvider.getTextColor());
        messageText.setTypeface(layoutProvider.getHeaderFont());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.getContentView().addView(messageText, params);
    }

    public void setUserChangeListener(OnUserChangeListener userChangeListener) {
        this.userChangeListener = userChangeListener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer closes for every selection. The settings id is tested first because it has no
        // map entry, and for other ids the return value tells NavigationView whether to show the
        // item as selected.
        drawerLayout.closeDrawers();
        int id = menuItem.getItemId();
        if (id == R.id.menu_settings) {
            openSettings();
            return true;
        }
        return notifyTabChanged(id);
    }

    protected void addSettingsTab(AppCompatActivity activity) {
        Menu menuResource = navigationView.getMenu();
        // Inflates the extra menu into the same menu, after any tabs already added, and then
        // applies the app's global font to the settings title.
        activity.getMenuInflater().inflate(R.menu.navigation_additional_menu, menuResource);

        MenuItem menuItem = menuResource.findItem(R.id.menu_settings);
        if (menuItem != null) {
            applyFontToMenuItem(menuItem, NorranexApplication.getAppTheme().getGlobalFont());
        }
    }

    private void openSettings() {
        Context context = navigationView.getContext();
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Reverses the 1000 offset: id 1003 mapped to a control calls changeTab(3, controlId). It
     * returns false if the id is unmapped or no listener is set.
     */
    private boolean notifyTabChanged(int menuItemId) {
        String controlId = itemIdToControlIdMap.get(menuItemId);
        if (controlId != null && listener != null) {
            listener.changeTab(menuItemId - 1000, controlId);
            return true;
        }
        return false;
    }

    @Override
    public void addTabs(List<NavigationPresenterImpl.SMenuItem> menuItems) {
        Menu menu = navigationView.getMenu();

        for (int position = 0; position < menuItems.size(); position++) {
            NavigationPresenterImpl.SMenuItem menuItem = menuItems.get(position);
            int groupId = menuItem.groupId;
            Control control = menuItem.control;

            // Group ids come from the presenter; each group is made checkable without being
            // exclusive, and repeating this for every item of the same group has no extra effect.
            menu.setGroupCheckable(groupId, true, false);

            // menu item ids are offset by 1000 from the tab position
            int id = 1000 + position;
            MenuItem item = menu.add(groupId, id, position, control.getName());

            applyFontToMenuItem(item, control.getCustomFontName());

            // The icon is an AsyncDrawable built from the control's image URL and the navigation
            // view's resources.
            item.setIcon(new AsyncDrawable(control.getImageUrl(), navigationView.getResources()));

            itemIdToControlIdMap.put(id, control.getControlId());
            item.setCheckable(true);
        }
    }

    private void applyFontToMenuItem(MenuItem item, String customFont) {
        SpannableString string = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length.
        string.setSpan(new STypefaceSpan(customFont), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(string);
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setUserEmail(String email) {
        userEmail.setText(email);
    }

    public void setShowUserInfo(boolean isShow) {
        // GONE rather than INVISIBLE, so the hidden fields take no space in the header.
        userName.setVisibility(isShow ? View.VISIBLE : View.GONE);
        userEmail.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setUserStatus(boolean loginStatus) {
        // A logged-in user sees the logout icon and a logged-out user sees the login icon,
        // matching what a tap on the button will do.
        accountSwitcher.setImageResource(loginStatus ? R.drawable.ic_logout_48dp : R.drawable.ic_login_48dp);
    }

    public void setShowLoginButton(boolean isShow) {
        accountSwitcher.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setHeaderImage(Drawable drawable) {
        if (navigationHeader != null) {
            ViewUtils.setBackgroundDrawable(navigationHeader, drawable);
        }
    }

    public void setHamburgerEnabled(boolean enable) {
        // hamburger is assigned in applyActionBarNavigation, so this must be called after it.
        hamburger.setDrawerIndicatorEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_switcher:
                // With no user change listener the tap does nothing, not even closing the drawer.
                if (userChangeListener != null) {
                    closeDrawer();
                    userChangeListener.onUserChange();
                }
                break;
        }
    }

    public interface OnUserChangeListener {
        void onUserChange();
    }

    /**
     * Repaints separator rows of the navigation menu in dividerColor on every draw pass.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        final int dividerColor;

        public DividerItemDecoration(int dividerColor) {
            this.dividerColor = dividerColor;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            // One ColorDrawable is built per pass, and each row gets its own copy via newDrawable
            // so that rows do not share a drawable instance and its bounds.
            Drawable divider = new ColorDrawable(dividerColor);

            for (int i = 0 ; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                int itemViewType = lm.getItemViewType(view);
                // view type 2 is the separator row of the navigation menu
                if (2 == itemViewType) {
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) view;
                        // Only the row's first child is recoloured; separator rows that are not
                        // ViewGroups or have no children are left alone.
                        if (viewGroup.getChildCount() >= 1) {
                            ViewUtils.setBackgroundDrawable(viewGroup.getChildAt(0), divider.getConstantState().newDrawable());
                        }
                    }
                }
            }
        }
    }
}
