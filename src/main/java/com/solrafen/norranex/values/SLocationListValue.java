/*
 * Exposes a list of locations to a map view, turning each location into a marker. Tapping a
 * marker's info window opens directions from the device's current position to that marker. The
 * list is shared, not copied, when the value is cloned.
 */
package com.solrafen.norranex.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

    private static final long serialVersionUID = -8003211653296881860L;

    private List<SLocationValue> data;

    protected final void copyTo(SLocationListValue clone) {
        super.copyTo(clone);
        clone.data = this.data;
    }

    public SLocationListValue() {
        super();
    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    public List<SLocationValue> getData() {
        return data;
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    @Override
    public SLocationListValue clone(String defaultControlId) {
        SLocationListValue result = new SLocationListValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> result = new ArrayList<>();
        if (data != null) {
            for (SLocationValue sLocationValue : data) {
                result.add(
                        new MarkerOptions().position(sLocationValue.toLatLng()).title(sLocationValue.getDescription())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red))
                );
            }
        }
        return result;
    }
    
    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Location currentLocation = NorranexApplication.getInstance().getLocation();
                // Directions start only when a current location is known and both its latitude and
                // its longitude differ from the marker's; otherwise the click does nothing.
                if (currentLocation != null && currentLocation.getLatitude() != marker.getPosition().latitude
                        && currentLocation.getLongitude() != marker.getPosition().longitude) {
                    
                    String currentLatLong = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                    String markerLatLong = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    
                    // The route passes the current position as the start address and the marker as
                    // the destination, each as latitude comma longitude, and is opened with a view
                    // intent.
                    String route = "http://maps.google.com/maps?saddr=" + currentLatLong + "&daddr=" + markerLatLong;
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
                    context.startActivity(intent);
                }
            }
        };
    }
}
