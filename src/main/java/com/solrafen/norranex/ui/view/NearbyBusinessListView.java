/*
 * Shows nearby businesses in a list, with a centred spinner until they load. `createView` sets the
 * control id and requestor, then `init` builds the hidden list container and the spinner. When the
 * view is attached, a location check runs and `load` follows. `load` shows the spinner and, if a
 * value is set, requests businesses using the value's text. On success it stores them in `data`
 * and `renderList` swaps the spinner for the list. Tapping an item pushes a form holding that
 * business. The Map button pushes a form holding the whole list under the "nearby-map-view" id,
 * which `MapBusinessView` draws without fetching again.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessListValue;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class NearbyBusinessListView extends FrameLayout implements AdapterView.OnItemClickListener, SView<SValue> {
    /**
     * Null until the first successful request.
     */
    private List<Business> data;
    private LinearLayout containerNearBy;
    private ListView nearByListView;
    private String controlId;
    private NewNorranexRequestor requestor;
    /**
     * Its text value is the query sent to the requestor; while it is null, nothing is requested.
     */
    SValue value;
    private ProgressBar progressBar;

    public NearbyBusinessListView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both outcomes of the location check start loading, whether or not location is available.
        NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        load();
                    }

                    @Override
                    public void onError(Throwable e) {
                        load();
                    }
                });
    }

    List<Business> getData() {
        return data;
    }

    void setData(List<Business> data) {
        this.data = data;
    }

    protected void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, hidden, and added to this view only after its list and
        // button are wired.
        containerNearBy = (LinearLayout) inflater.inflate(R.layout.nearby_list, this, false);
        containerNearBy.setVisibility(GONE);
        nearByListView = (ListView) containerNearBy.findViewById(R.id.nearby_list);
        nearByListView.setOnItemClickListener(this);

        SystemButton button = (SystemButton) containerNearBy.findViewById(R.id.button_map_view);
        button.setText(Utils.getLocalString("mapButton", "Map"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container, and this button with it, stays hidden until a load succeeds, so
                // `getData` is already filled when the button is pressed.
                final SBusinessListValue sBusinessListValue = new SBusinessListValue();
                sBusinessListValue.setControlId("nearby-map-view");
                sBusinessListValue.setData(getData());
                SFormValue formValue = new SFormValue("nearby-map-view-wrapper");
                formValue.addControlValue(sBusinessListValue);
                NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
            }
        });
        addView(containerNearBy);

        // Visible from the start, so the spinner shows until the first load completes.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(VISIBLE);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The business comes from the adapter that `renderList` built from `data`.
        Business selectedBusiness = (Business) nearByListView.getAdapter().getItem(position);
        final SBusinessValue sBusinessValue = new SBusinessValue();
        sBusinessValue.setControlId("nearby-item");
        sBusinessValue.setBusiness(selectedBusiness);
        // The form id is taken from the value's control id, not from the view's own `controlId`,
        // so a value must be set before an item is tapped.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(sBusinessValue);
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NEAR_BY_ITEM_ENTER);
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
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    void renderList() {
        // Called from the success callback with `data` already set, so `size()` counts the
        // businesses just returned.
        finishLoading();
        Toast.makeText(getContext(), getData().size() + " business loaded.", Toast.LENGTH_LONG).show();
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), getData());
        nearByListView.setAdapter(adapter);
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

    public static SView createView(Context context, NearbyBusinessListControl nearbyBusinessListControl, NewNorranexRequestor requestor) {
        NearbyBusinessListView view = new NearbyBusinessListView(context);
        view.setControlId(nearbyBusinessListControl.getControlId());
        view.setRequestor(requestor);
        // `init` must run before the view is attached, because `load` uses the container and
        // spinner it creates.
        view.init();
        return view;
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    protected void load() {
        startLoading();
        loadData();
    }

    protected void loadData() {
        // With no value, the spinner stays visible and the list stays hidden.
        if (value != null) {
            // Only success is handled here, so a failed request leaves the spinner showing.
            requestor.getBusinessesListFromGoogle(value.getTextValue(), new BaseAsyncHandler<List<Business>>() {
                @Override
                public void onSuccess(List<Business> listOfBusinesses) {
                    NearbyBusinessListView.this.setData(listOfBusinesses);
                    NearbyBusinessListView.this.renderList();
                }
            });
        }
    }

    private void startLoading() {
        containerNearBy.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    private void finishLoading() {
        progressBar.setVisibility(GONE);
        containerNearBy.setVisibility(VISIBLE);
    }
}
