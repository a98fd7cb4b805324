/*
 * Shows the location settings. After the config check it sets up the app root layout with its
 * toolbar and places a LocationSettingsFragment in the content frame, whose id serves as the
 * fragment container.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.utils.Utils;

/**
 * Hosts the location settings: current location or a saved address.
 */
public class LocationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check returns true nothing is set up.
        if (Utils.checkConfigAndGoodbye(this)) return;

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.app_activity_layout, (ViewGroup) decorView, false);
        RootViewHolderImpl holder = new RootViewHolderImpl(rootView);
        setContentView(holder.getRootView());
        setSupportActionBar(holder.getToolbar());

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // Uses the platform fragment manager, adding the fragment with a tag so it can be
            // found again.
            getFragmentManager().beginTransaction()
                    .replace(holder.getContentView().getId(), new LocationSettingsFragment(), "locationSettingsFragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
