/*
 * A vertical layout that lists favorite businesses stored in the "favorites" SharedPreferences,
 * with a button that toggles the adapter's deleting mode. The constructor adds the button row and
 * the list first and loads the data last, because loading sets the list's adapter. Tapping a row
 * pushes a new form that holds an SBusinessValue for that business. setValue and setSViewListener
 * ignore their input.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class FavoritesView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {
    private ListView listView;
    FavoritesArrayAdapter adapter;
    private Button buttonDelete;
    private String controlId;
    private SValue value;

    public FavoritesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        addButtonsLayout(context);
        addListView(context);
        // Must run after addListView, since it sets the adapter on listView; the delete button
        // also needs the adapter it creates.
        initDataFromPreferences();
    }

    public void initDataFromPreferences() {
        SharedPreferences pref = PreferenceManager.getSharedPreferences("favorites");
        // The count is stored under "bizcount" and the entries under "biz0", "biz1" and so on; for
        // example, a bizcount of 3 reads biz0 through biz2.
        int size = pref.getInt("bizcount", 0);
        List<Business> businesses = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String bizjson = pref.getString("biz" + i, "");
            Business biz = Business.getBusinessFromJson(bizjson);
            // Entries for which getBusinessFromJson returns null are skipped, so the toast counts
            // only the entries that parsed.
            if (biz != null) {
                businesses.add(biz);
            }
        }
        Toast.makeText(getContext(), businesses.size() + " favorites loaded.", Toast.LENGTH_LONG)
                .show();
        adapter = new FavoritesArrayAdapter(getContext(), businesses);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The business is read from the list's adapter at the tapped position.
        Business biz = (Business) listView.getAdapter().getItem(position);

        SBusinessValue sBusinessValue = new SBusinessValue();
        // The business value always uses the fixed control id "nearby-item", while the form is
        // tagged with this view's control id.
        sBusinessValue.setControlId("nearby-item");
        sBusinessValue.setBusiness(biz);
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(sBusinessValue);

        NorranexApplication.getFormManager().pushForm(formValue);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        // do nothing
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue sValue) {
        // do nothing
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public static SView createView(Context context, FavoritesControl control) {
        FavoritesView favoritesView = new FavoritesView(context);
        favoritesView.setControlId(control.getControlId());
        return favoritesView;
    }

    private void addButtonsLayout(Context context) {
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setLayoutParams(containerLayoutParams);

        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips deleting mode and switches the label between the localized
                // Delete and Done texts, with those English words as fallbacks.
                boolean deletingMode = !adapter.isDeletingMode();
                adapter.setDeletingMode(deletingMode);
                if (deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton", "Done"));
                } else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
                }
                // The rows are redrawn so they reflect the new mode.
                adapter.notifyDataSetChanged();
            }
        });
        buttonLayout.addView(buttonDelete);
        addView(buttonLayout, containerLayoutParams);
    }

    private void addListView(Context context) {
        listView = new ListView(context);
        addView(listView);
        // This view handles the row clicks itself through onItemClick.
        listView.setOnItemClickListener(this);
    }
}
