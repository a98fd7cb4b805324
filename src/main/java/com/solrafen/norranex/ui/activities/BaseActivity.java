/*
 * Builds the common frame of secondary screens. onCreate checks the config, inflates the app root
 * layout, installs its toolbar as the action bar and styles it from the app theme with an up
 * arrow. Only then does it call handleCreate, so the subclass can fill getContentContainer. A tap
 * on the up arrow goes through onOptionsItemSelected to onBack, which a subclass may override.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.utils.Utils;

/**
 * A secondary screen of the app (drawing, location, photo gallery): the app's root layout with its
 * styled toolbar and a back arrow; the subclass puts its content in with inflateContent.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private RootViewHolderImpl rootViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check returns true the screen stops here: no layout is set, rootViewHolder
        // stays null and handleCreate is never called.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        // The decor view is passed only so the root's layout params resolve. attachToRoot is false
        // because setContentView attaches the root.
        ViewGroup rootView = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.app_activity_layout, (ViewGroup) getWindow().getDecorView(), false);
        rootViewHolder = new RootViewHolderImpl(rootView);
        setContentView(rootView);
        setSupportActionBar(rootViewHolder.getToolbar());

        ActionBarPresenter actionBarPresenter = NorranexApplication.getInstance().getAppModule().getActionBarPresenter();
        AppTheme appTheme = NorranexApplication.getAppTheme();
        // Without a loaded theme the toolbar keeps its default style; the navigation is applied
        // either way.
        if (appTheme != null) {
            actionBarPresenter.applyStyle(this, appTheme);
        }
        actionBarPresenter.applyNavigation(this, true);

        handleCreate(getIntent(), savedInstanceState);
    }

    /**
     * Builds the screen; called from onCreate once the root layout and toolbar are set.
     */
    public abstract void handleCreate(Intent intent, Bundle savedInstanceState);

    protected void inflateContent(int layoutId) {
        // Attaches the inflated layout into the content frame. It only works after onCreate has
        // set rootViewHolder.
        getLayoutInflater().inflate(layoutId, getContentContainer(), true);
    }

    /**
     * The frame under the toolbar that holds the screen's content.
     */
    protected ViewGroup getContentContainer() {
        return rootViewHolder.getContentView();
    }

    protected Toolbar getToolbar() {
        return rootViewHolder.getToolbar();
    }

    /**
     * The toolbar's back arrow; closes the screen.
     */
    protected void onBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the toolbar's up arrow.
        if (item.getItemId() == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
