/*
 * Shows datasource items as pins on a Google map and lets the user search, add, edit, delete,
 * share and open them through configured forms. When the map container reports a ready map,
 * mapCreated builds a DataSourceAdapter with an unlimited page size. refresh runs its query, and
 * onDataLoaded turns the loaded items into markers, recording each item in data under its marker
 * id so that clicks, edits and deletes can find it again. Selecting a marker stores it in the edit
 * and delete button tags and enables those buttons by permission. Camera, selected marker and
 * full-screen layout are saved to and restored from State objects, and a camera move requested
 * before the map exists waits for the next marker pass.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.DataSourceAdapter;
import com.solrafen.norranex.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.norranex.ui.listeners.MapViewChangeListener;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.view.LockableScrollView;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Implements several listener interfaces so that the map container, annotation views, data adapter
 * and buttons all call back into this one object; as an SView it holds no value of its own.
 */
public class AdvancedMapView extends FrameLayout implements View.OnClickListener, GoogleMapListener,
        HasSerializableState, Refreshable, DataSourceAdapter.Listener, SView, AnnotationView.Listener,
        SMapViewContainer.OnMapContainerListener {

    /**
     * Configuration read throughout for location and icon fields, permissions, form ids and search
     * filters.
     */
    protected AdvancedMapControl advancedMapControl;
    /**
     * Maps Google marker ids to the items they show; filled by createMarker and emptied by
     * clearMap, so ids from before a map.clear() no longer resolve.
     */
    protected Map<String,DatasourceItem> data;

    private SMapViewContainer mapView;
    private Context context;
    private Config config;
    /**
     * Map type applied when the map is created; setGoogleMapType only records it here.
     */
    private int mapType;
    private SystemButton refreshButton, listButton, addButton, editButton, deleteButton, shareButton, viewButton;
    private SystemButton advanceSearchButton;
    private ImageButton bottomMenuButton;
    private ImageButton fullscreenButton;
    private View bottomMenu;
    /**
     * Outline and fill share one RGB; the fill uses alpha 100 of 255 so the map shows through.
     */
    private int accuracyStrokeColor = Color.argb(255, 130, 182, 228);
    private int accuracyFillColor = Color.argb(100, 130, 182, 228);
    /**
     * Last known device location; read at construction, replaced by UpdateLocation events, and may
     * be null.
     */
    private Location currentLoc;
    private Marker currentPositionMarker;
    private Circle currentAccuracyCircle;
    private boolean drawCurrentAccuracyCircle = false;
    private View overlay;
    /**
     * Work deferred until the next marker pass; each entry is posted once and then dropped.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<>();
    private boolean isInFullScreen = false;
    /**
     * Set when refresh runs before the map exists, so that mapCreated repeats it.
     */
    private boolean refreshAfterCreated = false;
    /**
     * When true, the next marker pass leaves the camera where it is and resets this flag.
     */
    protected boolean updateLoc = false;

    private NewNorranexRequestor requestor;
    /**
     * Marker id of the selected pin, or null; saved into State.
     */
    private String currentOpenedMarkerHash;
    private Disposable disposable;

    private DataSourceAdapter dataSourceAdapter;
    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;
    private DatasourceItem parentDatasourceItem;

    /**
     * The context must be an Activity, because its layout inflater is taken by cast. The layout is
     * inflated first since every findViewById below reads from it.
     */
    public AdvancedMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context);
        this.context = context;
        this.advancedMapControl = advancedMapControl;
        data = new HashMap<>();
        config = NorranexApplication.getConfig();
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        LayoutInflater inflater = (LayoutInflater) ((Activity) context).getLayoutInflater();
        inflater.inflate(R.layout.advanced_map, this, true);

        advanceSearchButton = findViewById(R.id.btn_advanced_search);
        addButton = findViewById(R.id.btn_add);
        editButton = findViewById(R.id.btn_edit);
        deleteButton = findViewById(R.id.delete);
        refreshButton = findViewById(R.id.refresh);
        shareButton = findViewById(R.id.share_button);
        listButton = findViewById(R.id.list_button);
        viewButton = findViewById(R.id.view_button);
        fullscreenButton = findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);
        currentLoc = NorranexApplication.getInstance().getLocation();
        // The progress overlay is inflated unattached and only added at the end of the
        // constructor, so as the last child of this FrameLayout it draws above the map and
        // buttons.
        overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        setVisibilityOverlay(GONE);
        simpleSearchToolbar = findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(GONE);
        toolbarSearchField = new SEditTextView(getContext(), "defaultInputTheme");
        toolbarSearchField.setHistoryEnabled(true);
        // Search history is keyed by control id, the same key simpleSearch uses when it adds
        // entries.
        InputHistoryManager.setInputHistory(advancedMapControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        toolbarSearchField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);

        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);


        requestor = NewNorranexRequestor.getSharedInstance();
        AnnotationViewFactory annotationViewFactory = createAnnotationView();
        mapView = new SMapViewContainer(context, annotationViewFactory);
        // The marker height given to the container is the same 39 dp used for custom pin images.
        mapView.setMarkerHeight(getMarkerHeightWithoutGap(""));
        mapView.setAdvancedMapView(this);

        FrameLayout view = findViewById(R.id.map_wrapper_layout);
        // Index 0 places the map beneath any other child of the wrapper.
        view.addView(mapView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // renderView needs the buttons and search toolbar found above; addListeners then wires
        // clicks, including simple search only when the control enables it.
        renderView();
        addListeners();
        addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setMapContainerListener(this);
    }

    /**
     * Annotation views get their own SViewFactory on the shared requestor, and this view is passed
     * in so they can call back into it.
     */
    private AnnotationViewFactory createAnnotationView() {
        SViewFactory sViewFactory = new SViewFactory(context, requestor);
        return new AnnotationViewFactory(getContext(), advancedMapControl, config, sViewFactory, this);
    }

    /**
     * Factory for callers that expect a plain SView. The parent item has to be set before
     * mapCreated, which copies it into the query.
     */
    public static SView createView(Context context, AdvancedMapControl advancedMapControl, DatasourceItem parentDatasourceItem) {
        AdvancedMapView advancedMapView = new AdvancedMapView(context, advancedMapControl);
        advancedMapView.setParentDatasourceItem(parentDatasourceItem);
        return advancedMapView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Undone in onDetachedFromWindow; while registered, onEvent receives UpdateLocation
        // events.
        EventBus.getDefault().register(this);

        // Requires the context to be an RxPermissionDispatcherActivity. The result is ignored and
        // only errors are logged, and the subscription is kept so detaching can dispose it.
        disposable = NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) getContext()).subscribe(ok -> { }, throwable -> Timber.e(throwable));

    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases what onAttachedToWindow and mapCreated set up; with the adapter nulled, a later
        // refresh skips the query until mapCreated builds a new one.
        disposable.dispose();
        if (dataSourceAdapter != null) {
            dataSourceAdapter.clear();
            dataSourceAdapter = null;
        }
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Draws one full marker pass: current position, item pins, search-area circles, then queued
     * runnables, and finally fits the camera to every point collected in latLngBuilder. Without a
     * map it only shows a toast.
     */
    public void createMarker(List<DatasourceItem> items) {
        GoogleMap map = getGoogleMap();
        if (map == null) {
            showUnavailableMapMessage();
            return;
        }

        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

        // The current position goes in first so the device location falls inside the fitted
        // bounds.
        createCurrentPositionMarker(map, latLngBuilder);

        doBeforeMarkerCreation();

        for (DatasourceItem item : items) {
            createMarker(item, latLngBuilder, map);
        }

        List<WhereItem> searchAreaQuery = advancedMapControl.getAdvancedSearchWhereItems();
        if (searchAreaQuery != null) {
            createSearchAreaOnMap(map, latLngBuilder, searchAreaQuery);
        }

        // Deferred work such as a camera move from loadState is posted after the pins exist and
        // runs after this method, so a restored camera replaces the fitted one.
        doAfterMarkersCreation();
        if(!updateLoc) {
            LatLngBounds bounds;
            // build throws IllegalStateException when nothing was included, for example no known
            // location, no located items and no search area; the camera is then left alone.
            try {
                bounds = latLngBuilder.build();
            } catch (IllegalStateException e) {
                return;
            }
            // 15 is the padding in pixels around the bounds; passing explicit width and height
            // lets newLatLngBounds work even before the map has been laid out.
            if (getVisibility() != GONE) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 15));

            }
        }

        else {
            // A pass with updateLoc set skips the camera move exactly once.
            updateLoc = false;
        }

    }

    /**
     * Returns null and adds nothing when the item has no value, or an empty one, in the configured
     * location field. Otherwise the marker gets the default pin, is registered in data, and joins
     * the bounds when a builder is given.
     */
    protected Marker createMarker(DatasourceItem item, LatLngBounds.Builder latLngBuilder, GoogleMap map) {
        Marker marker = null;

        SLocationValue locationValue = (SLocationValue) item.getValues().get(advancedMapControl.getLocationFieldId());
        if (locationValue == null || locationValue.isEmpty()) {
            return marker;
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(locationValue.getLatitude(), locationValue.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));

        marker = map.addMarker(markerOptions);

        data.put(marker.getId(), item);
        if (latLngBuilder != null) {
            latLngBuilder.include(marker.getPosition());
        }

        // A fixed pin icon on the control wins; the per-item icon field is used only when no fixed
        // icon is set and the item's value there is an SImageValue.
        String path = null;
        if (advancedMapControl.getPinIcon() != null) {
            path = advancedMapControl.getPinIcon();
        } else if (advancedMapControl.getPinIconField() != null) {
            SValue iconFieldValue = (SValue) item.getValues().get(advancedMapControl.getPinIconField());
            if (iconFieldValue instanceof SImageValue) {
                path = ((SImageValue) iconFieldValue).getPath();
            }
        }

        // Blank or missing paths keep the default drawable. Otherwise the image loads
        // asynchronously at 39 dp square and PinTarget swaps the icon in later.
        if (StringUtils.isNotBlank(path)) {
            int size = Utils.getPixelsFromDp(getContext(), 39);
            GlideApp.with(getContext())
                    .asBitmap()
                    .load(path)
                    .fitCenter()
                    .into(new PinTarget(size, marker));
        }
        return marker;
    }

    /**
     * Glide target sized to the pin; it keeps the marker so the icon can be replaced once the
     * bitmap arrives.
     */
    private static class PinTarget extends SimpleTarget<Bitmap> {

        private Marker marker;

        PinTarget(int size, Marker marker) {
            super(size, size);
            this.marker = marker;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            // The visibility check skips pins that are no longer shown when the bitmap arrives.
            if (marker != null && marker.isVisible()) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                } catch (IllegalArgumentException e) {
                    // the custom pin icon just can't be displayed
                }
            }
        }
    }

    /**
     * Adds a circle and a star marker for each where-item that carries a location variable, and
     * includes each centre in the bounds; where-items without one are ignored. The distance
     * variable has to parse as a double.
     */
    private void createSearchAreaOnMap(GoogleMap map, LatLngBounds.Builder latLngBuilder, List<WhereItem> searchQuery) {
        Iterator<WhereItem> iterator = searchQuery.iterator();
        while (iterator.hasNext()) {
            WhereItem whereItem = iterator.next();
            if (!StringUtils.isEmpty(whereItem.getQueryVarValue("location"))) {
                SLocationValue location = LocationUtils.parseLocation(whereItem.getQueryVarValue("location"), null);
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                double distance = Double.valueOf(whereItem.getQueryVarValue("distance"));

                // Miles are converted to kilometres first, then every value to metres, the unit
                // CircleOptions.radius uses; a distance of 5 in any other unit becomes a 5000 m
                // radius.
                if (whereItem.getQueryVarValue("distanceUnit").equals("Miles")) {
                    distance = DistanceUtils.mi2km(distance);
                }
                distance = DistanceUtils.km2m(distance); // convert distance from km to m

                LatLng center = new LatLng(lat, lon);
                CircleOptions circleOptions = new CircleOptions();
                // Only the outline is set, in the theme background colour, so the search area
                // itself stays unfilled.
                circleOptions.center(center).radius(distance).strokeColor(NorranexApplication.getAppTheme().getBackgroundColor());
                map.addCircle(circleOptions);

                // Anchor 0.5,0.5 centres the star on the search point instead of standing it above
                // the point.
                MarkerOptions centerPointMarker = new MarkerOptions()
                        .position(center).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory
                                .fromResource(android.R.drawable.star_big_on));
                map.addMarker(centerPointMarker);
                latLngBuilder.include(center);
            }
        }
    }

    /**
     * Does nothing when no location is known. The marker and circle are kept in fields so
     * setCurrentLoc can move them without a new pass; Location accuracy is in metres, matching the
     * circle radius.
     */
    private void createCurrentPositionMarker(GoogleMap map, LatLngBounds.Builder latLngBuilder) {
        if (null != currentLoc) {
            double latitude = currentLoc.getLatitude();
            double longitude = currentLoc.getLongitude();
            LatLng position = new LatLng(latitude, longitude);
            currentPositionMarker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));

            if (drawCurrentAccuracyCircle) {
                float accuracy = currentLoc.getAccuracy();
                currentAccuracyCircle = map.addCircle(new CircleOptions().center(position).radius(accuracy)
                        .strokeColor(accuracyStrokeColor).fillColor(accuracyFillColor).strokeWidth(2));
            }
            latLngBuilder.include(position);
        }
    }

    /**
     * A null form means no detail view is configured, and nothing happens. When interstitial
     * settings ask for ads on detail views, the application's ad counter goes up by one before the
     * form is pushed.
     */
    protected void showDetails(UniversalForm detailsViewForm, DatasourceItem item) {
        if (detailsViewForm != null) {
            NorranexApplication app = NorranexApplication.getInstance();
            InterstitialAdSettings interstitialAdSettings = NorranexApplication.getConfig().getInterstitialAdSettings();
            if (null != interstitialAdSettings) {
                if (interstitialAdSettings.isShowAdsOnDetailViews()) {
                    app.setAdBoundsCount(app.getAdBoundsCount() + 1);
                }
            }
            SFormValue formValue = new SFormValue(detailsViewForm.getControlId());
            formValue.setDatasourceItem(item);
            Bundle extras = new Bundle();
            // The detail form learns which control opened it through the parentControlId extra.
            extras.putString("parentControlId", getControlId());
            NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, extras);
        }
    }

    /**
     * Each runnable is posted to this view's queue and removed at once, so it runs a single time
     * even if markers are drawn again.
     */
    protected void doAfterMarkersCreation() {
        for (Iterator<Runnable> iterator = afterMarkersCreation.iterator(); iterator.hasNext(); ) {
            post(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Hook for subclasses, called after the current-position marker and before the item pins.
     */
    protected void doBeforeMarkerCreation() {
        // nothing
    }

    /**
     * Sets visibility, colours and texts from the control and its permissions. It runs again after
     * each full-screen change, because the toolbar rows depend on isInFullScreen.
     */
    protected void renderView() {
        boolean searchable = advancedMapControl.isSearchable();
        // Advanced search needs both the searchable flag and the button flag.
        advanceSearchButton.setVisibility(searchable && advancedMapControl.isShowAdvancedSearchButton() ? VISIBLE : GONE);
        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? VISIBLE : GONE);
        AppTheme appTheme = NorranexApplication.getAppTheme();
        View top_buttons_wrapper = findViewById(R.id.search_send_bar);
        top_buttons_wrapper.setBackgroundColor(appTheme.getBackgroundColor());
        top_buttons_wrapper.setVisibility(View.VISIBLE);
        View search_and_edit = findViewById(R.id.advanc_search_and_edit);
        search_and_edit.setBackgroundColor(appTheme.getBackgroundColor());
        // Any permitted action makes the action row visible; edit starts disabled and
        // setCurrentMarker enables it once an allowed item is selected.
        if (advancedMapControl.isUserHasAddPermission()) {
            search_and_edit.setVisibility(VISIBLE);
            addButton.setVisibility(VISIBLE);
        }
        // Owner-change permission also shows these buttons, since it lets users change their own
        // items.
        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            search_and_edit.setVisibility(VISIBLE);
            editButton.setVisibility(VISIBLE);
            editButton.setEnabled(false);
        }
        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            search_and_edit.setVisibility(VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            editButton.setEnabled(false);
        }
        if (advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(VISIBLE);
            search_and_edit.setVisibility(VISIBLE);
        } else {
            refreshButton.setVisibility(GONE);
        }
        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(VISIBLE);
        }

        bottomMenu.setBackgroundColor(appTheme.getBackgroundColor());
        bottomMenuButton.setVisibility(View.VISIBLE);

        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));

        // Only FRAME controls get the full-screen toggle; shown inline they hide the toolbar and
        // bottom buttons, which come back while in full screen.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(this);

            if (!isInFullScreen) {
                findViewById(R.id.toolbar_wrapper).setVisibility(GONE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(GONE);
            } else {
                findViewById(R.id.toolbar_wrapper).setVisibility(VISIBLE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Most buttons route through onClick; advanced search and map type use their own listeners.
     * MapViewChangeListener receives the mapType value as it is at this moment.
     */
    private void addListeners() {
        refreshButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        bottomMenuButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        advanceSearchButton.setOnClickListener(new AdvancedSearchClickListener(advancedMapControl, this));
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, this));
        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a query; other actions fall through
                    // to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        simpleSearch(v.getText().toString());
                        toolbarSearchField.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the field runs an empty search, which resets the results without
                    // pressing search.
                    if (StringUtils.isEmpty(s)) {
                        simpleSearch("");
                        toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            toolbarSimpleSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    simpleSearch(toolbarSearchField.getText().toString());
                    toolbarSearchField.clearFocus();
                }
            });
        }
    }

    /**
     * Clears the selection first so edit and delete become disabled, then deletes the item from
     * its datasource by id and primary key. Any exception there is only logged, and the marker is
     * still dropped from data and from the map.
     */
    protected void removeMarker(Marker marker) {
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        String markerId = marker.getId();
        DatasourceItem item = data.get(markerId);
        try {
            Timber.d(DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey()).toString());
        } catch (Exception e) {
            Timber.e(e);
        }
        data.remove(markerId);
        marker.remove();
    }

    /**
     * Wraps the item behind a marker in a form value with a fresh guid as control id; returns null
     * for ids missing from data, such as those from before the last clearMap.
     */
    public SFormValue getAnnotationFormValue(String markerId) {
        DatasourceItem datasourceItem = data.get(markerId);
        if (datasourceItem == null) {
            return null;
        }
        SFormValue sFormValue = new SFormValue(Utils.guid());
        sFormValue.setDatasourceItem(datasourceItem);
        return sFormValue;
    }

    /**
     * Opens the update form in edit mode on the given item; parentControlId tells that form which
     * control launched it.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.getUpdateFormControlId());
        formValue.setMode(SFormValue.MODE_EDIT);
        formValue.setDatasourceItem(item);
        Bundle extras = new Bundle();
        extras.putString("parentControlId", advancedMapControl.getControlId());
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, extras);
    }

    /**
     * Expanding saves the current layout under tag key -123 on the full-screen button, chained to
     * any state saved earlier. It then scrolls the enclosing LockableScrollView, when the
     * grandparent is one, to the top and locks it. Collapsing restores the saved state.
     */
    private void makeFullScreen(boolean isExpand) {
        if (isExpand) {
            ScreenState screenState = saveScreenState();
            fullscreenButton.setTag(-123, screenState);
            ((Activity) context).getFragmentManager().findFragmentByTag("mainFragment");
            getParent().requestLayout();

            //Just set currentScrollView scrollable = false
            if (getParent() != null && getParent().getParent() != null) {
                ViewParent mapParent = getParent().getParent();
                if (mapParent instanceof LockableScrollView) {
                    LockableScrollView currentScrollView = ((LockableScrollView) mapParent);
                    currentScrollView.scrollTo(0, 0);
                    currentScrollView.setScrollingEnabled(false);
                    mapParent.requestLayout();
                }
            }

            // bringToFront draws this view above its siblings, and renderView then shows the
            // toolbar rows because isInFullScreen is now true.
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            isInFullScreen = true;
            renderView();
        } else {
            restoreScreenState((ScreenState) fullscreenButton.getTag(-123));
        }
    }

    /**
     * Captures map type, the parent scroll position and lock, the full-screen flag and the
     * previously saved state, so repeated saves form a chain that restoreScreenState unwinds one
     * step at a time.
     */
    private ScreenState saveScreenState() {
        ScreenState screenState = new ScreenState();
        screenState.mapType = mapType;
        //Save scroll locked mode
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent mapParent = getParent().getParent();
            if (mapParent instanceof LockableScrollView) {
                LockableScrollView currentScrollView = ((LockableScrollView) mapParent);
                screenState.parentScrollY = currentScrollView.getScrollY();
                screenState.isParentScrollable = currentScrollView.isScrollable();
            }
        }
        screenState.prevScreenState = ((ScreenState) fullscreenButton.getTag(-123));
        screenState.isFullscreen = isInFullScreen;
        return screenState;
    }

    /**
     * Reverses saveScreenState and pops one state off the chain by putting prevScreenState back
     * under key -123. Example: leaving full screen with a saved non-full-screen state sets
     * isInFullScreen to false and the plain tag to true, so the next click on the button expands
     * again.
     */
    private void restoreScreenState(ScreenState screenState) {
        isInFullScreen = screenState.isFullscreen;
        //Rollback scroll locked mode
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent mapParent = getParent().getParent();
            if (mapParent instanceof LockableScrollView) {
                boolean isParentScrollable = screenState.isParentScrollable;
                LockableScrollView currentScrollView = ((LockableScrollView) mapParent);
                currentScrollView.setScrollingEnabled(isParentScrollable);
                currentScrollView.scrollTo(0, screenState.parentScrollY);
            }
        }
        final ViewParent mainContent = getParent();
        mainContent.requestLayout();
        // Only records the type; it is applied the next time a map is created.
        setGoogleMapType(screenState.mapType);

        fullscreenButton.setTag(-123, screenState.prevScreenState);
        fullscreenButton.setTag(Boolean.valueOf(!isInFullScreen));
        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }
        renderView();
    }

    /**
     * Records the selection (null clears it), enables edit and delete from the item's permissions,
     * and stores the marker in both button tags, which onClick reads.
     */
    protected void setCurrentMarker(Marker marker) {
        String markerHash = null;
        if (marker != null) {
            markerHash = marker.getId();
        }
        currentOpenedMarkerHash = markerHash;

        DatasourceItem item = null;
        if (markerHash != null) {
            item = data.get(markerHash);
        }
        editButton.setEnabled(isAllowItemEdit(item));
        deleteButton.setEnabled(isAllowItemDelete(item));

        editButton.setTag(marker);
        deleteButton.setTag(marker);
    }

    /**
     * No item means nothing is selected, so the button is disabled; otherwise update permission or
     * ownership with owner change allowed is enough.
     */
    private boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasUpdatePermission() || hasAllowChangeToOwner(item.getNorranexUserId()));
    }

    private boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasDeletePermission() || hasAllowChangeToOwner(item.getNorranexUserId()));
    }

    /**
     * Ownership compares the signed-in user's id, as a string, with the item's user id, and counts
     * only when the control allows owner changes.
     */
    private boolean hasAllowChangeToOwner(String itemNorranexUserId) {
        String currentNorranexUserId = NorranexApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner() && currentNorranexUserId.equals(itemNorranexUserId);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return mapView.getGoogleMap();
    }

    @Override
    public void setGoogleMapType(int googleMapType) {
        mapType = googleMapType;
    }

    /**
     * Moves the existing position marker and accuracy circle, and a null location hides them
     * rather than removing them. Nothing is created here, so before the first marker pass only the
     * field changes.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentLoc != null) {
            LatLng location = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            if (currentPositionMarker != null) {
                currentPositionMarker.setPosition(location);
                currentPositionMarker.setVisible(true);
            }
            if (drawCurrentAccuracyCircle && currentAccuracyCircle != null) {
                currentAccuracyCircle.setCenter(location);
                currentAccuracyCircle.setRadius(currentLoc.getAccuracy());
                currentAccuracyCircle.setVisible(true);
            }
        } else {
            if (currentPositionMarker != null) {
                currentPositionMarker.setVisible(false);
            }
            if (currentAccuracyCircle != null) {
                currentAccuracyCircle.setVisible(false);
            }
        }
    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean viewVisible) {
        ViewUtils.setVisible(this, viewVisible);
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
    }

    /**
     * The overlay covers the view from query start until onDataLoaded or onDataLoadingError hides
     * it again.
     */
    @Override
    public void onDataLoadingStarted(DataSourceAdapter adapter) {
        setVisibilityOverlay(VISIBLE);
    }

    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> items) {
        setVisibilityOverlay(GONE);

        int objCount = adapter.getCurrentCount();
        List<DatasourceItem> objects = getLocations(adapter);

        if (objCount == 0 && getVisibility() != GONE) {
            Toast.makeText(NorranexApplication.getContext(), advancedMapControl.getEmptyDataMessage(), Toast.LENGTH_LONG).show();
        }
        createMarker(objects);
    }

    /**
     * Copies items 0 to getCurrentCount()-1 in order; being protected, subclasses can change which
     * items reach createMarker.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> objects = new ArrayList<>();
        int total = adapter.getCurrentCount();
        for (int i = 0; i < total; i++) {
            DatasourceItem item = adapter.getItem(i);
            objects.add(item);
        }
        return objects;
    }

    /**
     * Falls back to the localized error text when the exception carries no message.
     */
    @Override
    public void onDataLoadingError(Exception e) {
        String message = e.getMessage();
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        setVisibilityOverlay(GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    /**
     * Clears pins and the item map even when no map exists, then drops the selection, lets the
     * control fold the text into the adapter's query and reruns it. It needs the adapter that
     * mapCreated creates, and it adds the text to input history after the query starts.
     */
    private boolean simpleSearch(String searchQuery) {
        GoogleMap map = getGoogleMap();
        clearMap(map);
        if (map == null) {
            showUnavailableMapMessage();
            return false;
        }
        Utils.hideKeyboard(getContext(), toolbarSearchField);
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        advancedMapControl.getSimpleSearchQuery(searchQuery, getDataSourceAdapter().getQuery());
        getDataSourceAdapter().doQuery();
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        return true;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the map first, then stops if the control's search filter isn't ready. Without a map
     * it hides the overlay and defers to mapCreated through refreshAfterCreated; with one it
     * reapplies the search filter and queries with the cache turned off.
     */
    @Override
    public void refresh() {
        GoogleMap map = getGoogleMap();
        clearMap(map);
        if (!advancedMapControl.getServerSearchOptions().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            return;
        }
        if (map == null) {
            setVisibilityOverlay(GONE);
            refreshAfterCreated = true;
        } else {
            setCurrentMarker(null);
            DataSourceAdapter dataSourceAdapter = getDataSourceAdapter();
            if (null != dataSourceAdapter) {
                advancedMapControl.assignSearchFilter(dataSourceAdapter.getQuery());
                // The cache flag is off only around this doQuery call and is restored right
                // afterwards.
                dataSourceAdapter.getQuery().setAllowSelectFromCache(false);
                dataSourceAdapter.doQuery();
                dataSourceAdapter.getQuery().setAllowSelectFromCache(true);
            }
        }
    }

    /**
     * Removes every marker and circle, including the position marker, from the map, and empties
     * data so that old marker ids stop resolving.
     */
    protected void clearMap(GoogleMap map) {
        if (map != null) {
            map.clear();
        }
        data.clear();
    }

    /**
     * Serializable snapshot for getState and loadState: camera target, zoom, tilt and bearing, the
     * selected marker id and the screen-state chain.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 416917248270591860L;

        public double lat;
        public double lon;
        public float bearing;
        public float tilt;
        public float zoom;

        public String openedMarker;

        public ScreenState screenState;
    }

    /**
     * Layout snapshot used by full-screen toggling and by State; prevScreenState links to the
     * state saved before this one.
     */
    public static class ScreenState implements Serializable {
        private static final long serialVersionUID = -6003088268144692823L;

        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public int parentScrollY;
        public boolean isParentScrollable;
        public boolean isFullscreen;
        public ScreenState prevScreenState;
    }

    /**
     * The camera fields stay at zero when no map exists yet.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        GoogleMap map = getGoogleMap();
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            state.lat = cameraPosition.target.latitude;
            state.lon = cameraPosition.target.longitude;
            state.bearing = cameraPosition.bearing;
            state.tilt = cameraPosition.tilt;
            state.zoom = cameraPosition.zoom;
        }
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * A null state is ignored. The camera moves at once if the map exists, and otherwise the move
     * waits in afterMarkersCreation for the next createMarker pass; a saved screen state is
     * restored after that.
     */
    @Override
    public void loadState(Serializable state) {
        final State advancedGoogleMapState = (State) state;
        if (advancedGoogleMapState != null) {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(advancedGoogleMapState.lat, advancedGoogleMapState.lon), advancedGoogleMapState.zoom, advancedGoogleMapState.tilt, advancedGoogleMapState.bearing);
            currentOpenedMarkerHash = advancedGoogleMapState.openedMarker;
            if (getGoogleMap() != null) {
                moveCameraToPosition(cameraPosition);
            } else {
                afterMarkersCreation.add(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraToPosition(cameraPosition);
                    }
                });
            }

            if (advancedGoogleMapState.screenState != null) {
                restoreScreenState(advancedGoogleMapState.screenState);
            }
        }
    }

    /**
     * Stopping the running animation, such as the bounds fit started by createMarker, keeps it
     * from overriding the restored position.
     */
    private void moveCameraToPosition(CameraPosition cameraPosition) {
        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null) {
            googleMap.stopAnimation();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * The id is ignored; every marker is 39 dp, the same size PinTarget loads icons at.
     */
    public int getMarkerHeightWithoutGap(String markerId) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    /**
     * Applies the stored map type, centres on the known location or else on a fixed fallback point
     * at zoom 5.5, and builds the adapter. The query is scoped by the parent item and the search
     * filter, and a page size of Integer.MAX_VALUE loads all matches in one page. No query runs
     * here unless refresh was called before the map existed.
     */
    @Override
    public void mapCreated(GoogleMap googleMap) {
        googleMap.setMapType(mapType);
        if (currentLoc != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLoc.getLatitude(),
                    currentLoc.getLongitude())));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.35, 31.16), 5.5f));
        }

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(query);
        query.setPageSize(Integer.MAX_VALUE);
        DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(query);
        dataSourceAdapter.setListener(this);
        setDataSourceAdapter(dataSourceAdapter);

        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * Looks up the item behind the tapped annotation and opens the configured detail form; a null
     * detail form makes showDetails do nothing.
     */
    @Override
    public void onClickAnnotationView(Marker marker) {
        if (marker == null) {
            return;
        }
        String markerId = marker.getId();
        UniversalForm detailsForm = (UniversalForm) config.getControlById(advancedMapControl.getDetailViewControlId());
        showDetails(detailsForm, data.get(markerId));
    }

    /**
     * Tapping a pin only selects it; details open from its annotation view.
     */
    @Override
    public void onMarkerClick(Marker marker) {
        setCurrentMarker(marker);
    }

    /**
     * Runs on the main thread because it changes map objects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UpdateLocation event) {
        setCurrentLoc(event.location);
    }

    /**
     * Builds the action for a button inside an annotation view from the control's annotation
     * buttons and the annotation's form value; with no matching executor the click is ignored.
     */
    @Override
    public void onViewClick(SView view, SFormValue value) {
        SButtonActionFactory factory = new SButtonActionFactory();
        factory.setRequestor(requestor)
                .setParentView(this)
                .setButtons(advancedMapControl.getAnnotationControls())
                .setFormValue(value);

        Executor executor = factory.getListener(view);

        if (executor != null) {
            executor.execute();
        }
    }

    /**
     * Edit and delete read the marker that setCurrentMarker stored as the button tag; a null tag
     * leads to a none-selected toast.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                addPin();
                break;
            case R.id.delete:
                deletePin((Marker) view.getTag());
                break;
            case R.id.btn_edit:
                editPin((Marker) view.getTag());
                break;
            case R.id.expand_to_full_screen_button:
                openFullscreen(view);
                break;
            case R.id.list_button:
                openListView();
                break;
            case R.id.refresh:
                refresh();
                break;
            case R.id.share_button:
                shareMap();
                break;
            case R.id.bottom_menu_button:
                clickBottomMenu();
                break;
        }
    }

    /**
     * Starts the add form on an empty item bound to this control's datasource and to the parent
     * item.
     */
    private void addPin() {
        SFormValue formValue = new SFormValue(advancedMapControl.getAddFormControlId());
        DatasourceItem datasourceItem = DatasourceItem.createEmpty();
        datasourceItem.setDataSourceId(advancedMapControl.getDataSourceId());
        datasourceItem.setParentItem(parentDatasourceItem);
        formValue.setDatasourceItem(datasourceItem);
        formValue.setMode(SFormValue.MODE_ADD);
        Bundle extras = new Bundle();
        extras.putString("parentControlId", advancedMapControl.getControlId());
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, extras);
    }

    /**
     * Asks for confirmation before removeMarker deletes the item; without a selection it only
     * shows a toast.
     */
    private void deletePin(final Marker marker) {
        if (marker != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeMarker(marker);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
        }
    }

    private void editPin(Marker marker) {
        if (marker != null) {
            onItemEdit(data.get(marker.getId()));
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The snapshot arrives asynchronously. The callback writes it as a PNG, where the quality
     * value of 90 has no effect because PNG is lossless, and shares it through an ACTION_SEND
     * intent; any failure is only printed.
     */
    private void shareMap() {
        GoogleMap googleMap = getGoogleMap();
        GoogleMap.SnapshotReadyCallback snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                try {
                    File file = ViewUtils.getScreenShotFile();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    Uri uri = Uri.fromFile(file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    getContext().startActivity(share);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (googleMap == null) {
            showUnavailableMapMessage();
        } else {
            googleMap.snapshot(snapshotReadyCallback);
        }
    }


    /**
     * Pushes the list form on the parent item, or on an empty item when there is none, so the list
     * keeps the same scope.
     */
    private void openListView() {
        String listViewFormControlId = advancedMapControl.getListRepresentationControlId();
        SFormValue formValue = new SFormValue(listViewFormControlId);
        formValue.setDatasourceItem(parentDatasourceItem != null ? parentDatasourceItem : DatasourceItem.createEmpty());
        NorranexApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Toggles the bottom menu and flips the button drawable to match: up while the menu is hidden,
     * down while it is shown.
     */
    private void clickBottomMenu() {
        int backgroundResId;
        if (bottomMenu.getVisibility() == VISIBLE) {
            bottomMenu.setVisibility(GONE);
            backgroundResId = R.drawable.map_menu_up;
        } else {
            bottomMenu.setVisibility(VISIBLE);
            backgroundResId = R.drawable.map_menu_down;
        }
        bottomMenuButton.setBackgroundResource(backgroundResId);
    }

    /**
     * The Boolean tag holds the next action: null on the first click, or true, expands, and false
     * collapses; the tag is then flipped.
     */
    private void openFullscreen(View view) {
        boolean isExpand;
        Boolean tag = ((Boolean) view.getTag());
        isExpand = tag == null || tag;
        makeFullScreen(isExpand);
        view.setTag(Boolean.valueOf(!isExpand));

    }


    protected void setVisibilityOverlay(int visibility) {
        overlay.setVisibility(visibility);
    }

    /**
     * This view has no SView value: the listener, value and control-id setters do nothing, and
     * getValue returns null.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
        // empty
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // empty
    }

    @Override
    public void setControlId(String controlId) {
        // empty
    }

    /**
     * Takes effect at the next createCurrentPositionMarker; setCurrentLoc only updates a circle
     * that already exists.
     */
    protected void setDrawCurrentAccuracyCircle(boolean drawCurrentAccuracyCircle) {
        this.drawCurrentAccuracyCircle = drawCurrentAccuracyCircle;
    }
}
