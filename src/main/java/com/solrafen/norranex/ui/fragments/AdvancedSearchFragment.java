/*
 * Shows a dialog where the user builds an advanced search filter for the data source of one
 * AdvancedControl, with one row per searchable field. The shared state is a map of WhereItems
 * keyed by field id. onCreate builds it from the control's stored items plus a fresh item for each
 * other searchable field. generateLayout draws each field's label, condition spinner, typed value
 * inputs and AND/OR connector from that map, and the spinner and text listeners are handed the
 * same items. Search stores the ready items on the control, calls the optional Refreshable and
 * dismisses, while Clear resets the control and redraws; location fields go through a picker
 * activity whose result comes back to onActivityResult.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.adapters.AdvancedSearchSpinnerAdapter;
import com.solrafen.norranex.ui.listeners.SearchValueChangeListener;
import com.solrafen.norranex.ui.view.SDateInputView;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.ui.view.styled.SSpinnerAdapter;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SLocationValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Runs as a dialog: the arguments must carry the control's "guid", and a Refreshable can be passed
 * through setRefreshable so the caller's view is refreshed after Search.
 */
public class AdvancedSearchFragment extends DialogFragment {

    /**
     * Conditions offered for text and address fields. DEFAULT_VALUE comes first in every condition
     * array; picking it hides the field's value inputs, and Search does not treat an unready item
     * with that condition as an error.
     */
    private static final AdvancedSearchCondition[] ARRAY_TEXT_SPINNER =
            new AdvancedSearchCondition[]{AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS,
                    AdvancedSearchCondition.CONTAINS, AdvancedSearchCondition.DOES_NOT_CONTAIN};

    /**
     * Shared by numeric, date, time and datetime fields; it is the only set with RANGE, and RANGE
     * is the only condition that shows the second ("to") input.
     */
    private static final AdvancedSearchCondition[] ARRAY_TIME_NUMBER_SPINNER =
            new AdvancedSearchCondition[]{AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS,
                    AdvancedSearchCondition.GREATER, AdvancedSearchCondition.LESS,
                    AdvancedSearchCondition.GREATER_OR_EQUAL, AdvancedSearchCondition.LESS_OR_EQUAL, AdvancedSearchCondition.RANGE};

    /**
     * Location fields only offer distance conditions, answered by the distance box and the map
     * picker built in createLocationInput.
     */
    private static final AdvancedSearchCondition[] ARRAY_LOCATION_SPINNER =
            new AdvancedSearchCondition[]{AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.BEYOND_X_MILES,
                    AdvancedSearchCondition.WITHIN_X_MILES};

    /**
     * Boolean and enum fields offer the same three conditions; their value comes from a choice
     * dialog, not from typing.
     */
    private static final AdvancedSearchCondition[] ARRAY_BOOLEAN_SPINNER =
            new AdvancedSearchCondition[]{AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS};

    private static final AdvancedSearchCondition[] ARRAY_ENUM_SPINNER =
            new AdvancedSearchCondition[]{AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS};

    private Config config;
    private View view;
    private Button buttonCancel;
    private Button buttonClear;
    private Button buttonSearch;
    private LinearLayout mainVerticalLayout;
    /**
     * Resolved in onCreate from the control's data source id; its searchable fields decide which
     * rows generateLayout draws.
     */
    private DataSource dataSource;
    private AdvancedControl advancedControl;
    /**
     * One WhereItem per field id, in insertion order. The row builders, the spinner and text
     * listeners, LocationViewListener, onActivityResult and the Search button all work on these
     * same item objects, so replacing the map (as Clear does) needs a redraw.
     */
    private Map<String, WhereItem> searchQueryItemMap;
    /**
     * Field id of the location row whose picker was opened last; onActivityResult uses it to find
     * the item to update.
     */
    private String locationFieldId;
    /**
     * May stay null; Search checks for null before calling refresh.
     */
    private Refreshable refreshable;
    /**
     * Read again on every onStart and written into each location item as "distanceUnit" when its
     * row is built.
     */
    private String distanceUnit;
    /**
     * Used to turn dp sizes into pixels for the inputs built in code.
     */
    private DisplayMetrics displayMetrics;
    /**
     * True when onCreate restored from a Bundle; onActivityResult then redraws the rows so the
     * picked location shows.
     */
    private boolean fromSavedState = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A parcelled Bundle gives any Map back as a HashMap, so onCreate puts the saved items back
        // into the ordered map built by initQueryItemMap.
        outState.putSerializable("search-query-tems-map", new HashMap<String, WhereItem>(searchQueryItemMap));
        // Restored in onCreate with an empty-string default.
        outState.putString("image-item-id", locationFieldId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = NorranexApplication.getConfig();
        displayMetrics = getResources().getDisplayMetrics();
        // The arguments must hold a "guid" naming an AdvancedControl; the cast fails for any other
        // control type.
        String guid = getArguments().getString("guid");
        advancedControl = (AdvancedControl) config.getControlById(guid);
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        if (savedInstanceState != null) {
            fromSavedState = true;
            // The saved items replace those of a freshly built map, so fields and Search keep the
            // order built by initQueryItemMap.
            searchQueryItemMap = initQueryItemMap(advancedControl, dataSource);
            searchQueryItemMap.putAll((Map<String, WhereItem>) savedInstanceState.getSerializable("search-query-tems-map"));
            locationFieldId = savedInstanceState.getString("image-item-id", StringUtils.EMPTY);
        } else if (searchQueryItemMap == null) {
            searchQueryItemMap = initQueryItemMap(advancedControl, dataSource);
        }
    }

    /**
     * Builds the ordered item map. Items already stored on the control come first, keyed by their
     * field id, then every searchable field without an item gets a new WhereItem. Example: stored
     * items for fields B and A and searchable fields A, B, C give the order B, A, C. A stored item
     * whose field is not searchable stays in the map, so Search still checks it even though no row
     * is drawn for it.
     */
    private Map<String, WhereItem> initQueryItemMap(AdvancedControl advancedControl, DataSource dataSource) {
        Map<String, WhereItem> searchQueryItemsMap = new LinkedHashMap<>();
        List<WhereItem> searchWhereItems = advancedControl.getAdvancedSearchWhereItems();
        if (searchWhereItems != null) {
            for (WhereItem item : searchWhereItems) {
                searchQueryItemsMap.put(item.getField().getId(), item);
            }
        }
        // A duplicate field id among stored items replaces the earlier value but keeps the earlier
        // position, since LinkedHashMap does not reorder on put.
        List<DataField> searchedFields = dataSource.getSearchableFields();
        for (DataField f : searchedFields) {
            // A field that already has a stored item keeps that item with its condition and
            // values; only missing fields get a blank one.
            if (searchQueryItemsMap.get(f.getId()) == null) {
                WhereItem item = new WhereItem(f);
                searchQueryItemsMap.put(f.getId(), item);
            }
        }
        return searchQueryItemsMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.advanced_search, container, false);
        view.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());
        view.findViewById(R.id.header).setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
        buttonCancel = (Button) view.findViewById(R.id.cancel);
        buttonClear = (Button) view.findViewById(R.id.clear);
        buttonSearch = (Button) view.findViewById(R.id.search);
        // requestFeature must run before the dialog's content view is set, which a DialogFragment
        // does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // generateLayout only appends views, so without this clear every restart of the dialog
        // would add a second set of rows.
        if(mainVerticalLayout!=null) {
            mainVerticalLayout.removeAllViews();
        }
        // Read before generateLayout so the location rows built below record the current distance
        // unit.
        distanceUnit = NorranexApplication.getInstance().getDistanceUnits();
        generateLayout();
    }

    /**
     * Builds a single text input for a text or address field; the condition spinner is wired to
     * show or hide it.
     */
    private void createTextInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_TEXT_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // The spinner starts on the item's stored condition, which for a new item is whatever
        // WhereItem sets by default.
        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));

        SEditTextView valueEditView = new SEditTextView(getActivity(), "defaultInputTheme");
        valueEditView.setTypeface(StylingUtils.getAppTypeFace());
        valueEditView.setRequired(true);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueEditView.setLayoutParams(lparams);
        valueEditView.setInputType(InputType.TYPE_CLASS_TEXT);
        // The stored value is written before the change listener is added, so loading it does not
        // fire the listener; only later edits reach the listener built with this item and
        // "single".
        valueEditView.setText(item.getQueryVarValue("single"));
        // A field left on DEFAULT_VALUE starts with its input hidden;
        // AdvancedSearchSpinnerSelectItem shows it when another condition is picked.
        valueEditView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueEditView.addTextChangedListener(new SearchValueChangeListener(item, "single"));

        fieldValueLayout.addView(valueEditView);
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueEditView));
    }

    /**
     * Builds two numeric inputs, "single" and "to", stacked in a RelativeLayout; "to" is only
     * shown for RANGE.
     */
    private void createNumberInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        SEditTextView valueEditView = new SEditTextView(getActivity(), "defaultInputTheme");
        valueEditView.setRequired(true);
        // The id lets the second input be placed BELOW this one; it is taken from the current
        // millisecond, a value from 0 to 999.
        valueEditView.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueEditView.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueEditView.setLayoutParams(rparams);
        fieldValueLayout.addView(valueEditView);

        SEditTextView valueViewTo = new SEditTextView(getActivity(), "defaultInputTheme");
        valueViewTo.setRequired(true);
        valueViewTo.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams2.addRule(RelativeLayout.BELOW, valueEditView.getId());
        valueViewTo.setLayoutParams(rparams2);
        fieldValueLayout.addView(valueViewTo);

        valueEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueViewTo.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Both values are loaded before their change listeners are added, so only user edits fire
        // them.
        valueEditView.setText(item.getQueryVarValue("single"));
        valueViewTo.setText(item.getQueryVarValue("to"));
        valueEditView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueViewTo.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueEditView.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        valueViewTo.addTextChangedListener(new SearchValueChangeListener(item, "to"));
        // Overrides the visibility set above: for EQUALS, GREATER and the other non-range
        // conditions only "single" stays visible, and with DEFAULT_VALUE both are already hidden.
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
            valueViewTo.setVisibility(View.GONE);
        }

        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));
        // The three-argument constructor with a second text view makes the listener toggle the
        // "to" input as the condition changes.
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueEditView, valueViewTo));
    }

    /**
     * Builds "single" and "to" date pickers for a date, time or datetime field; type is the field
     * type string and chooses the picker mode.
     */
    private void createDateInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout, String type) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        // 5 dp in pixels: at a display density of 2.0 this is 10 px, used as the margin on all
        // four sides of both pickers.
        int viewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        SDateInputView valueLabelView = new SDateInputView(getActivity(), "defaultInputTheme");
        valueLabelView.setRequired(true);
        valueLabelView.setBackgroundResource(android.R.drawable.edit_text);
        valueLabelView.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueLabelView.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rparams.setMargins(viewPadding, viewPadding, viewPadding, viewPadding);
        valueLabelView.setLayoutParams(rparams);
        fieldValueLayout.addView(valueLabelView);

        SDateInputView valueLabelViewTo = new SDateInputView(getActivity(), "defaultInputTheme");
        valueLabelViewTo.setRequired(true);
        valueLabelViewTo.setBackgroundResource(android.R.drawable.edit_text);
        valueLabelViewTo.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams2.addRule(RelativeLayout.BELOW, valueLabelView.getId());
        rparams2.setMargins(viewPadding, viewPadding, viewPadding, viewPadding);
        valueLabelViewTo.setLayoutParams(rparams2);
        fieldValueLayout.addView(valueLabelViewTo);

        // No keyboard input and no focus, so values are only set through the picker that the click
        // listener opens.
        valueLabelView.setInputType(InputType.TYPE_NULL);
        valueLabelViewTo.setInputType(InputType.TYPE_NULL);
        valueLabelView.setFocusable(false);
        valueLabelViewTo.setFocusable(false);
        // These calls give each view a fresh empty value, so they must run before the stored
        // values are loaded below; in the other order the loaded dates would be wiped.
        createDateTimeOnClickListener(valueLabelView, type);
        createDateTimeOnClickListener(valueLabelViewTo, type);

        // A missing value becomes the empty string before parsing.
        String queryValue = item.getQueryVarValue("single");
        if (queryValue == null) {
            queryValue = StringUtils.EMPTY;
        }
        // The field type ("date", "time" or "datetime") is passed to parseLocalDateTime as the
        // format of the stored string.
        String format = item.getField().getFieldType();
        Calendar value = DateTimeUtils.parseLocalDateTime(format, queryValue);

        // When parsing gives null, the picker keeps its empty value; otherwise the view's own
        // value object is marked non-empty, given the parsed calendar and set back.
        if(value!=null) {
            SCalendarValue calendarValue = valueLabelView.getValue();
            calendarValue.setEmpty(false);
            calendarValue.setCalendar(value);
            valueLabelView.setValue(calendarValue);
        }

        String queryValueTo = item.getQueryVarValue("to");
        if (queryValueTo == null) {
            queryValueTo = StringUtils.EMPTY;
        }
        format = item.getField().getFieldType();
        value = DateTimeUtils.parseLocalDateTime(format, queryValueTo);
        if(value!=null) {
            SCalendarValue calendarValue = valueLabelViewTo.getValue();
            calendarValue.setEmpty(false);
            calendarValue.setCalendar(value);
            valueLabelViewTo.setValue(calendarValue);
        }

        // Added after the values are loaded, so restoring them does not fire the listeners.
        valueLabelView.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        valueLabelViewTo.addTextChangedListener(new SearchValueChangeListener(item, "to"));

        valueLabelView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueLabelViewTo.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        // Same rule as for numbers: the "to" picker is only visible under RANGE.
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
            valueLabelViewTo.setVisibility(View.GONE);
        }
        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));
        // SDateInputView is passed where the listener expects SEditTextView, which compiles
        // because it is a subtype of SEditTextView.
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueLabelView, valueLabelViewTo));
    }

    /**
     * Builds a distance box on the left and a map preview to its right for a location field;
     * tapping the map opens the location picker.
     */
    private void createLocationInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_LOCATION_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        SEditTextView valueEditView = new SEditTextView(getActivity(), "defaultInputTheme");
        valueEditView.setRequired(true);
        valueEditView.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueEditView.setTypeface(StylingUtils.getAppTypeFace());
        // 100 dp for the distance box and 5 dp for its margins; at density 1.5 these are 150 px
        // and 7 px after the int cast.
        int viewWidthRange = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.displayMetrics);
        int viewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.displayMetrics);

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams( viewWidthRange, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rparams.addRule(RelativeLayout.CENTER_VERTICAL);
        rparams.topMargin = viewPadding;
        rparams.rightMargin = viewPadding;
        valueEditView.setLayoutParams(rparams);
        valueEditView.setInputType(InputType.TYPE_CLASS_NUMBER);

        fieldValueLayout.addView(valueEditView);
        // Distance is kept under "distance"; the value is loaded before the listener is added.
        valueEditView.setText(item.getQueryVarValue("distance"));
        valueEditView.addTextChangedListener(new SearchValueChangeListener(item, "distance"));
        // Every time the row is built the item's "distanceUnit" is overwritten with the unit read
        // in onStart.
        item.setQueryVarValue("distanceUnit", distanceUnit);

        SLocationInputView locationInputView = new SLocationInputView(getActivity());
        locationInputView.setRequired(true);
        // The map preview is 150 dp wide and 200 dp high, so at density 1.5 it is 225 by 300 px.
        int viewHeightLoc = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.displayMetrics);
        int viewWidthLoc = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, this.displayMetrics);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(viewWidthLoc, viewHeightLoc);
        relParams.addRule(RelativeLayout.RIGHT_OF, valueEditView.getId());
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relParams.topMargin = viewPadding;
        locationInputView.setLayoutParams(relParams);
        fieldValueLayout.addView(locationInputView);
        // The listener carries the field id so the picker result can be matched back to this item.
        locationInputView.setOnClickListener(new LocationViewListener(item.getField().getId()));

        // Starts empty; a stored "location" string is parsed and its latitude and longitude copied
        // into the value, which is then marked non-empty.
        SLocationValue locationValue = SLocationValue.createEmpty();
        if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
            SLocationValue parseLocationValue = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
            double myLatitude = parseLocationValue.getLatitude();
            double myLongitude = parseLocationValue.getLongitude();
            locationValue.setLatitude(myLatitude);
            locationValue.setLongitude(myLongitude);
            locationValue.setEmpty(false);
        }
        locationInputView.setValue(locationValue);

        valueEditView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        locationInputView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));
        // The constructor with a location view makes the listener show and hide the map along with
        // the distance box.
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueEditView, locationInputView));
    }

    /**
     * Builds a read-only box for a boolean field; its text is set only through the true/false
     * dialog from connectBooleanOnClickListener.
     */
    private void createBooleanInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_BOOLEAN_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));

        SEditTextView valueEditView = new SEditTextView(getActivity(), "defaultInputTheme");
        valueEditView.setRequired(true);
        valueEditView.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueEditView.setLayoutParams(rparams);
        // Keyboard entry is off and the box cannot take focus, so a tap goes to the click listener
        // that opens the choice dialog.
        valueEditView.setInputType(InputType.TYPE_NULL);
        valueEditView.setFocusable(false);
        fieldValueLayout.addView(valueEditView);
        valueEditView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueEditView.setText(item.getQueryVarValue("single"));
        // Picking a choice sets the text, which fires this listener with "single".
        valueEditView.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueEditView));
        connectBooleanOnClickListener(valueEditView);
    }

    /**
     * Like the boolean input, but the choice dialog lists the field's enum values.
     */
    private void createEnumInput(DataField field, Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> spinnerArrayAdapter = new AdvancedSearchSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, ARRAY_ENUM_SPINNER);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(spinnerArrayAdapter.getPosition(item.getCondition()));

        SEditTextView valueEditView = new SEditTextView(getActivity(), "defaultInputTheme");
        valueEditView.setRequired(true);
        valueEditView.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueEditView.setLayoutParams(rparams);
        valueEditView.setInputType(InputType.TYPE_NULL);
        valueEditView.setFocusable(false);
        fieldValueLayout.addView(valueEditView);
        valueEditView.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        valueEditView.setText(item.getQueryVarValue("single"));
        valueEditView.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueEditView));
        connectEnumOnClickListener(field, valueEditView);
    }

    /**
     * Draws one block per searchable field into search_item_layout: a row with label and condition
     * spinner, a layout for the value inputs, and, except after the last field, an AND/OR
     * connector spinner. Then it wires the Search, Clear and Cancel buttons. Any exception is only
     * logged, and every step after the failing one, button setup included, is skipped.
     */
    private void generateLayout() {
        Typeface tf = StylingUtils.getAppTypeFace();
        try {

            mainVerticalLayout = (LinearLayout) view.findViewById(R.id.search_item_layout);
            mainVerticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            float initSize = config.getInitTextSize();

            // Rows follow the data source's searchable fields, not the map, so map items for other
            // fields get no row.
            List<DataField> fields = dataSource.getSearchableFields();
            for (Iterator<DataField> it = fields.iterator(); it.hasNext(); ) {

                final DataField field = it.next();
                // initQueryItemMap gives every searchable field an item, and restoring only adds
                // entries to it, so this lookup finds an item for each row.
                final WhereItem item = searchQueryItemMap.get(field.getId());

                // new line
                RelativeLayout fieldRelativeLayout = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                fieldRelativeLayout.setLayoutParams(lparams);

                // label
                TextView labelView = new TextView(getActivity());
                labelView.setTypeface(tf);
                labelView.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
                labelView.setText(advancedControl.getLocalizedFieldName(field) + ":");
                // The size is in pixels, taken from the activity's NorranexContext resources for
                // the configured initial size; the activity must implement NorranexContext or this
                // cast fails.
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (((NorranexContext) getActivity()).getNorranexResources().getFontSize(initSize)));
                labelView.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rparams.addRule(RelativeLayout.CENTER_VERTICAL);
                labelView.setLayoutParams(rparams);
                fieldRelativeLayout.addView(labelView);

                // spinner
                Spinner advancedSearchSpinner = new Spinner(getActivity());
                RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rparams2.addRule(RelativeLayout.CENTER_VERTICAL);
                advancedSearchSpinner.setLayoutParams(rparams2);
                fieldRelativeLayout.addView(advancedSearchSpinner);

                // value
                RelativeLayout fieldValueLayout = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                fieldValueLayout.setLayoutParams(lparams2);

                // The value layout is attached before its inputs are created below, so on screen a
                // field reads as label row, value inputs, then connector.
                mainVerticalLayout.addView(fieldRelativeLayout);
                mainVerticalLayout.addView(fieldValueLayout);

                // AND/OR connector to the next field
                if (it.hasNext()) {
                    RelativeLayout conditionLayout = new RelativeLayout(getActivity());
                    conditionLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    Spinner conditionSpinner = new Spinner(getActivity());
                    RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rparams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rparams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    conditionSpinner.setLayoutParams(rparams3);

                    // The stored words ("AND", "OR") and the localized labels share positions, so
                    // spinner position 0 always maps to "AND" and 1 to "OR".
                    final String[] comparatorVariants = new String[]{"AND", "OR"};
                    final CharSequence[] comparatorSpinnerItems = new CharSequence[]{Utils.getLocalString("andConnector", "AND"), Utils.getLocalString("orConnector", "OR")};
                    // create spinner comparator adapter
                    SSpinnerAdapter spinnerComparatorAdapter = new SSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, comparatorSpinnerItems);
                    // An item comparator that is neither "AND" nor "OR", null included, gives -1
                    // from indexOf.
                    int conditionIndex = ArrayUtils.indexOf(comparatorVariants, item.getComparator());
                    conditionSpinner.setAdapter(spinnerComparatorAdapter);
                    conditionSpinner.setSelection(conditionIndex);
                    conditionSpinner.setOnItemSelectedListener(new AdvancedSearchComparatorSpinnerSelectItem(item, comparatorVariants));

                    conditionLayout.addView(conditionSpinner);
                    mainVerticalLayout.addView(conditionLayout);
                }

                // The field type chooses the condition set and inputs; a type not listed here
                // leaves the row with its label and an empty condition spinner and no value input.
                if (field.getFieldType().equals("text")
                        || field.getFieldType().equals("address")) {

                    createTextInput(advancedSearchSpinner, item, fieldValueLayout);

                } else if (field.getFieldType().equals("numeric")) {

                    createNumberInput(advancedSearchSpinner, item, fieldValueLayout);

                } else if ("datetime".equals(field.getFieldType())
                        || "date".equals(field.getFieldType())
                        || "time".equals(field.getFieldType())) {

                    createDateInput(advancedSearchSpinner, item, fieldValueLayout, field.getFieldType());

                } else if (field.getFieldType().equals("location")) {

                    createLocationInput(advancedSearchSpinner, item, fieldValueLayout);

                } else if (field.getFieldType().equals("boolean")) {
                    createBooleanInput(advancedSearchSpinner, item, fieldValueLayout);
                } else if (field.getFieldType().equals("enum")) {
                    createEnumInput(field, advancedSearchSpinner, item, fieldValueLayout);
                }
            }

            // new buttons layout
            LinearLayout buttonLayout = new LinearLayout(getActivity());
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2.0f));
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Labels are looked up with Utils.getLocalString, and the second argument is used when
            // no localized text is found.
            buttonSearch.setText(Utils.getLocalString("searchButton", "Search"));
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // hide keyboard
                        InputMethodManager inputmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Checks every item in map order. Ready items are collected; items left on
                        // DEFAULT_VALUE and not ready are skipped as "no filter".
                        ArrayList<WhereItem> readyItems = new ArrayList<WhereItem>();
                        for (WhereItem item : searchQueryItemMap.values()) {
                            if (item.isFullReady()) {
                                readyItems.add(item);
                            } else if (!AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition())) {
                                // show pop up window about required fields
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(Utils.getLocalString("filledMandatoryFields",
                                        "Please fill all required fields")).setCancelable(false)
                                        .setPositiveButton(Utils.getLocalString("okButton", "OK"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                // build, show alert dialog
                                AlertDialog alert = builder.create();
                                alert.show();
                                // stop search
                                return;
                            }
                        }

                        // No ready items stores null on the control, the same state Clear leaves.
                        if (readyItems.isEmpty()) {
                            readyItems = null;
                        }
                        // The control gets the ready items first, then the Refreshable is told to
                        // refresh, then the dialog closes.
                        advancedControl.setAdvancedSearchWhereItems(readyItems);
                        if (refreshable != null) {
                            refreshable.refresh();
                        }
                        dismiss();
                    } catch (Exception e) {
                        // Any exception is logged and the dialog stays open.
                        Timber.e(e, "AdvancedSearchActivity on Search button clicked:");
                    }
                }
            });

            buttonClear.setText(Utils.getLocalString("clearButton", "Clear"));
            buttonClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The control's items must be nulled before the map is rebuilt, since
                    // initQueryItemMap reads them; in that order every searchable field gets a
                    // blank item.
                    advancedControl.setAdvancedSearchWhereItems(null);
                    searchQueryItemMap.clear();
                    searchQueryItemMap = initQueryItemMap(advancedControl, dataSource);
                    // The old views are bound to the items just dropped, so they are removed and
                    // the rows drawn again from the new map.
                    mainVerticalLayout.removeAllViews();
                    generateLayout();
                }
            });

            buttonCancel.setText(Utils.getLocalString("cancelButton", "Cancel"));
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes without writing anything to the control, but the WhereItems shown in
                    // the rows have already been given to the listeners as the user made changes.
                    dismiss();
                }
            });

            mainVerticalLayout.addView(buttonLayout);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Condition spinner listener for one field. It shows or hides that field's value views and
     * writes the picked condition into the item; toEditText and mapView are each set only by their
     * own constructor, and null views are skipped.
     */
    public static class AdvancedSearchSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
        private WhereItem item;
        private SEditTextView singleEditText;
        private SEditTextView toEditText;
        private SLocationInputView mapView;

        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText) {
            this.item = item;
            this.singleEditText = singleEditText;
        }

        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SEditTextView toEditText) {
            this(item, singleEditText);
            this.toEditText = toEditText;
        }

        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SLocationInputView mapView) {
            this(item, singleEditText);
            this.mapView = mapView;
        }

        /**
         * Example: picking GREATER shows the "single" input and the map if present, then the RANGE
         * check hides "to"; picking RANGE shows both; picking DEFAULT_VALUE hides everything.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            AdvancedSearchCondition condition = (AdvancedSearchCondition) parent.getItemAtPosition(pos);
            if (AdvancedSearchCondition.DEFAULT_VALUE.equals(condition)) {
                if (singleEditText != null) {
                    singleEditText.setVisibility(View.GONE);
                }
                if (toEditText != null) {
                    toEditText.setVisibility(View.GONE);
                }
                if (mapView != null) {
                    mapView.setVisibility(View.GONE);
                }
            } else {
                if (singleEditText != null) {
                    singleEditText.setVisibility(View.VISIBLE);
                }
                if (toEditText != null) {
                    toEditText.setVisibility(View.VISIBLE);
                }
                if (mapView != null) {
                    mapView.setVisibility(View.VISIBLE);
                }
            }
            // This check runs after the branch above, so it overrides the "to" visibility it set.
            if (AdvancedSearchCondition.RANGE.equals(condition)) {
                if (toEditText != null) {
                    toEditText.setVisibility(View.VISIBLE);
                }
            } else {
                if (toEditText != null) {
                    toEditText.setVisibility(View.GONE);
                }
            }
            // The condition is stored even when it is DEFAULT_VALUE, which Search then treats as
            // no filter for an unready item.
            item.setCondition(condition);
        }

        public void onNothingSelected(AdapterView<?> arg0) { }
    }

    /**
     * Connector spinner listener: maps the picked position into the comparators array and stores
     * that word on the item.
     */
    public static class AdvancedSearchComparatorSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
        private WhereItem item;
        private String[] comparators;

        public AdvancedSearchComparatorSpinnerSelectItem(WhereItem item, String[] comparators) {
            this.item = item;
            this.comparators = comparators;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Relies on the spinner adapter listing its labels in the same order as comparators; a
            // longer adapter would index past the end.
            item.setComparator(comparators[pos]);
        }

        public void onNothingSelected(AdapterView<?> arg0) { }
    }

    /**
     * Gives a date view a new empty value and sets its data type and the value's format from the
     * field type; any type other than "datetime", "date" or "time" leaves both unset. The view
     * then acts as its own click listener, so SDateInputView must implement View.OnClickListener.
     */
    private void createDateTimeOnClickListener(SDateInputView valueLabelView, final String type) {
        SCalendarValue value = SCalendarValue.createEmpty();
        valueLabelView.setValue(value);
        if (type.equals("datetime")) {
            valueLabelView.setDataType(DataType.DATETIME);
            valueLabelView.getValue().setFormat(DataType.DATETIME);
        } else if (type.equals("date")) {
            valueLabelView.setDataType(DataType.DATE);
            valueLabelView.getValue().setFormat(DataType.DATE);
        } else if (type.equals("time")) {
            valueLabelView.setDataType(DataType.TIME);
            valueLabelView.getValue().setFormat(DataType.TIME);
        }
        valueLabelView.setOnClickListener(valueLabelView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens a single-choice dialog with "true" and "false" when the read-only boolean box is
     * tapped. The words are not localized, and the stored text is compared with them as is.
     */
    private void connectBooleanOnClickListener(final SEditTextView valueEditText) {
        String right = "true";
        String wrong = "false";
        valueEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Create sequence of items
                final CharSequence[] booleanValues = {right, wrong};
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                String value = valueEditText.getText().toString();
                // -1 tells setSingleChoiceItems to check nothing, as for a box still empty or
                // holding other text.
                int selected = -1;
                if (value.equals(right)) {
                    selected = 0;
                } else if(value.equals(wrong)) {
                    selected = 1;
                }
                builder.setSingleChoiceItems(booleanValues, selected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                // Position 0 writes "true" and any other position "false"; the new
                                // text fires the box's change listener.
                                valueEditText.setText(item==0?right:wrong);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Opens a single-choice dialog of the field's enum values when the read-only enum box is
     * tapped.
     */
    private void connectEnumOnClickListener(final DataField field, final SEditTextView valueEditText) {
        valueEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The values are read on each tap, so the dialog lists the field's current enum
                // values.
                final CharSequence[] enumChars = field.getEnumValues().toArray(new String[field.getEnumValues().size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                String value = valueEditText.getText().toString();
                int selected = -1;
                // The first value equal to the box text is pre-checked; with no match -1 leaves
                // all unchecked.
                for (int i = 0; i < enumChars.length; i++) {
                    if (enumChars[i].equals(value)) {
                        selected = i;
                        break;
                    }
                }
                builder.setSingleChoiceItems(enumChars, selected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                valueEditText.setText(enumChars[item]);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Inner class so it can record locationFieldId and read the fragment's item map before
     * starting the picker.
     */
    class LocationViewListener implements View.OnClickListener {
        private String id;

        LocationViewListener(String id) {
            this.id = id;
        }

        public void onClick(View v) {
            try {
                InputMethodManager inputmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Recorded before the picker starts, since onActivityResult uses it to find which
                // item the result belongs to.
                locationFieldId = id;
                WhereItem item = searchQueryItemMap.get(id);
                final Intent intent = new Intent(v.getContext(), LocationInActivity.class);
                // A stored location is parsed and passed as latitude and longitude extras; with
                // none stored, no extras are sent.
                if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
                    SLocationValue parseLocationValue = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
                    double myLatitude = parseLocationValue.getLatitude();
                    double myLongitude = parseLocationValue.getLongitude();
                    intent.putExtra("latitude", myLatitude);
                    intent.putExtra("longitude", myLongitude);
                }
                // Request code 1452; the picker is expected to return "latitude" and "longitude"
                // doubles in its result.
                startActivityForResult(intent, 1452);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * A successful result is written to the recorded field's item as "latitude,longitude"; other
     * result codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            double latitude = data.getExtras().getDouble("latitude");
            double longitude = data.getExtras().getDouble("longitude");
            // Example: latitude 51.5 and longitude -0.12 give "51.5,-0.12".
            final String locationValue = latitude + "," + longitude;
            // locationFieldId is set by LocationViewListener before the location picker starts and is
            // saved in onSaveInstanceState, so it still names the field whose location was picked
            // after the fragment is recreated.
            WhereItem locationWhereItem = searchQueryItemMap.get(locationFieldId);
            locationWhereItem.setQueryVarValue("location", locationValue);
            // fragment was restored from saved state, so the UI has to be rebuilt
            if (fromSavedState) {
                mainVerticalLayout.removeAllViews();
                generateLayout();
            }

        }
    }

    /**
     * Optional; only a Refreshable set before Search is pressed is called.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
