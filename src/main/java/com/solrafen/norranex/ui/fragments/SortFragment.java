/*
 * Builds a working list of sort options in onCreate and shows it in a list under a two-button
 * header in onCreateView. The control comes from the config by the fragment's argument id, and its
 * data source gives the fields. The adapter is given the working list. Sort copies the adapter's
 * list into the control, calls the optional Refreshable and closes the dialog; Cancel only closes
 * it. The argument must be set before the fragment is created, and setRefreshable called before
 * Sort is tapped, or the list is not reloaded.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.adapters.SortItemArrayAdapter;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sort dialog of an advanced list (argument "advancedListId"): one row per sortable field, turned
 * on or off and set to ascending or descending. Apply keeps the rows as the list's client sort
 * options and refreshes the list.
 */
public class SortFragment extends DialogFragment {

    /**
     * Looked up once in onCreate; the adapter and the Sort action both use it.
     */
    private AdvancedControl advancedControl;
    private DataSource dataSource;
    /**
     * Built from copies of the control's options, so edits in the dialog reach the control only
     * when Sort is tapped.
     */
    private ArrayList<SortOption> sortOptions;
    /**
     * Optional; when null, Sort still stores the options but nothing is reloaded.
     */
    private Refreshable refreshable;

    /**
     * Kept in a plain field, so it is not restored if the system recreates the fragment; set it
     * after creating the fragment and before showing it.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = NorranexApplication.getConfig();
        // The id must name an AdvancedControl in the config; otherwise the cast or the next line
        // throws.
        advancedControl = (AdvancedControl) config.getControlById(getArguments().getString("advancedListId"));
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        sortOptions = createSortOptions(advancedControl.getSortOptions(), dataSource);
    }

    /**
     * The current options come first, as copies so that Cancel leaves the list's options as they
     * were, then an unchecked ascending option for each other sortable field.
     */
    static ArrayList<SortOption> createSortOptions(List<SortOption> current, DataSource dataSource) {
        // Example: fields a, b, c with b and c sortable, and current = [c descending, x, c
        // ascending] with x not in the source; the result is [copy of c descending, new option for
        // b]. x is dropped, the second c is a duplicate, and c is not added again in the loop
        // below.
        ArrayList<SortOption> options = new ArrayList<>();
        // Field ids that already have an option, so each field appears at most once.
        List<String> fieldIds = new ArrayList<>();
        if (current != null) {
            for (SortOption option : current) {
                // A current option needs only its field to exist in the data source; it is not
                // checked for being sortable here, and only the first option per field is kept.
                if (dataSource.getFieldById(option.getFieldId()) != null && !fieldIds.contains(option.getFieldId())) {
                    options.add(new SortOption(option));
                    fieldIds.add(option.getFieldId());
                }
            }
        }
        // The added options follow the iteration order of getFields().
        for (Map.Entry<String, DataField> entry : dataSource.getFields().entrySet()) {
            DataField field = entry.getValue();
            if (field.isSortable() && !fieldIds.contains(field.getId())) {
                SortOption option = new SortOption();
                option.setFieldId(field.getId());
                options.add(option);
                fieldIds.add(field.getId());
            }
        }
        return options;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog gets its content, which happens
        // after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
        Button cancelButton = createHeaderButton(Utils.getLocalString("cancelButton", "Cancel"));
        Button applyButton = createHeaderButton(Utils.getLocalString("sortButton", "Sort"));
        // Width 0 with weight 1 for each button splits the header evenly between Cancel and Sort.
        header.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(applyButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final SortItemArrayAdapter adapter = new SortItemArrayAdapter(getActivity(), dataSource, sortOptions, advancedControl);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list fill the space under the header and scroll inside
        // it.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        cancelButton.setOnClickListener(v -> dismiss());
        applyButton.setOnClickListener(v -> {
            // The control gets a new ArrayList rather than the adapter's list object, but the
            // SortOption objects in it are the same ones the adapter holds.
            advancedControl.setClientSortOptions(new ArrayList<>(adapter.getSortOptionList()));
            // The refresh runs before dismiss, while the control already holds the new options.
            if (refreshable != null) {
                refreshable.refresh();
            }
            dismiss();
        });
        return root;
    }

    /**
     * The background is the nav bar colour, so the buttons match the header row behind them.
     */
    private Button createHeaderButton(String text) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setTypeface(StylingUtils.getAppTypeFace());
        button.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
        button.setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
        return button;
    }
}
