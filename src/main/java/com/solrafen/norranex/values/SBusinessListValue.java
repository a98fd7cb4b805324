/*
 * Holds a list of businesses found for a query and feeds it to a map view. Each business becomes a
 * marker at its first address. Tapping a marker's info window finds the business by name, wraps it
 * in a one-control form and pushes that form for display. The query itself is stored as the
 * value's text.
 */
package com.solrafen.norranex.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {
    private static final long serialVersionUID = -6503228849439112522L;

    protected final void copyTo(SBusinessListValue clone) {
        super.copyTo(clone);
        // The clone refers to the same list object as the source.
        clone.data = data;
    }

    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }

    private List<Business> data;

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> res = new ArrayList<MarkerOptions>();
        // Null data yields an empty list rather than null.
        if (data != null) {
            for (Business business : data) {
                // Only the first address is used; each business must have at least one, or get(0)
                // throws.
                LatLng latLng = new LatLng(business.getAddresses().get(0).getLatitude(), business.getAddresses().get(0).getLongitude());
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .title(business.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                // Blank descriptions leave the marker without a snippet.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    markerOptions.snippet(business.getDescription());
                }
                res.add(markerOptions);
            }
        }
        return res;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                if (data == null) return;

                Business businessSelected = null;
                // Matching compares the business name with the marker title; the loop does not
                // stop early, so with duplicate names the last one in the list is chosen.
                for (Business business : data) {
                    if (business.getName().equals(marker.getTitle())) {
                        businessSelected = business;
                    }
                }
                if (businessSelected != null) {

                    // The selected business is placed in a fresh form under fixed ids,
                    // "nearby-item" for the value and "nearby-item-wrapper" for the form, which is
                    // then pushed with the NEAR_BY_ITEM_ENTER navigation action.
                    SBusinessValue businessValue = new SBusinessValue();
                    businessValue.setControlId("nearby-item");
                    businessValue.setBusiness(businessSelected);

                    SFormValue wrapperView = new SFormValue("nearby-item-wrapper");
                    wrapperView.addControlValue(businessValue);

                    NorranexApplication.getFormManager().pushForm(wrapperView, NavigationAction.NEAR_BY_ITEM_ENTER);
                }
            }
        };
    }

    @Override
    public SBusinessListValue clone(String controlId) {
        SBusinessListValue clone = new SBusinessListValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
