/*
 * Hosts the settings screen inside the shared app layout and records it as a tab in the
 * application's form manager while it is open. On first creation it adds SettingsFragment,
 * remembers the tab that was current, and switches the form manager to "settings-tab". The
 * remembered tab survives recreation through the saved-instance Bundle under "old-tab". A
 * SettingsDispatcher is registered with the form manager only between onResume and onPause. Back
 * and the home button first pop fragment back-stack entries. Once none remain, they remove the
 * settings tab, restore the old tab and finish.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.navigation.SettingsDispatcher;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.utils.Utils;

public class SettingsActivity extends AppCompatActivity {

    private SettingsDispatcher dispatcher;
    private String oldTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup here when the config check returns true, so nothing below runs in that case.
        if (Utils.checkConfigAndGoodbye(this)) return;

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.app_activity_layout, (ViewGroup) decorView, false);
        RootViewHolderImpl holder = new RootViewHolderImpl(rootView);
        setContentView(holder.getRootView());
        setSupportActionBar(holder.getToolbar());

        // Runs only on a fresh start. After recreation the fragment manager restores the fragment
        // itself and oldTab comes back in onRestoreInstanceState. Repeating these steps would
        // replace the restored fragment and overwrite oldTab with "settings-tab", which is current
        // by then.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(holder.getContentView().getId(), new SettingsFragment(), "settingsFragment")
                    .commit();
            // Captured before the switch so that onBackPressed can restore it.
            oldTab = NorranexApplication.getFormManager().getCurrentTab();
            NorranexApplication.getFormManager().addTab("settings-tab");
            NorranexApplication.getFormManager().forceSetCurrentTab("settings-tab");
        }

        dispatcher = new SettingsDispatcher(this, holder.getContentView().getId());

    }

    @Override
    protected void onDestroy() {
        dispatcher = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            oldTab = savedInstanceState.getString("old-tab");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterDispatcher in onPause, so this dispatcher is registered only while
        // the activity is resumed.
        NorranexApplication.getFormManager().registerDispatcher(dispatcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("old-tab", oldTab);
    }

    @Override
    protected void onPause() {
        NorranexApplication.getFormManager().unregisterDispatcher();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Back-stack entries are unwound one per press before the activity itself closes and hands
        // the current tab back.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            NorranexApplication.getFormManager().removeTab("settings-tab");
            NorranexApplication.getFormManager().forceSetCurrentTab(oldTab);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
