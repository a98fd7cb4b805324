/*
 * Shows a list of businesses as markers on a map and exposes that list as the value of a form
 * control. `createView` makes the view and copies the control id onto it. For any id other than
 * "nearby-map-view" it also asks the requestor for the nearby list of that control. The async
 * success callback wraps the returned businesses in an `SBusinessListValue` carrying the view's
 * control id and passes it to `setValue`. That stores the value and hands it to
 * `MapView.setMapData`, which redraws the markers.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessListValue;

import java.util.List;

import timber.log.Timber;

public class MapBusinessView extends MapView implements SView<SBusinessListValue> {
    private SBusinessListValue value;

    public MapBusinessView(Context context) {
        super(context);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SBusinessListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessListValue value) {
        // A null value is ignored, so the previous value and the markers already drawn stay in
        // place.
        if (value == null) {
            return;
        }
        this.value = value;
        // The value is passed as `MapView.MapData`, and `setMapData` triggers an asynchronous
        // redraw of every marker.
        setMapData(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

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

    public static SView createView(Context context, MapNearbyControl mapButton, NewNorranexRequestor requestor) {
        MapBusinessView view = new MapBusinessView(context);
        view.setControlId(mapButton.getControlId());
        // "nearby-map-view" is the id `NearbyBusinessListView` gives to the list it pushes from
        // its Map button. That list already holds the data, so no request is made for it.
        if (!mapButton.getControlId().equals("nearby-map-view")) {
            try {
                requestor.getNearbyList(mapButton.getControlId(), new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> results) {
                        // The value's control id is taken from the view, so it always matches the
                        // id the control was created with.
                        final SBusinessListValue value = new SBusinessListValue();
                        value.setControlId(view.getControlId());
                        value.setData(results);
                        view.setValue(value);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            } catch (Exception e) {
                Timber.e(e); //TODO add error handling here
            }
        }
        return view;
    }
}
