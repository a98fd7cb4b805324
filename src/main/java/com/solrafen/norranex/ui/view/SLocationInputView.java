/*
 * Form input for a location, showing a map image of the chosen point. setValue fills in missing
 * data: an empty value flagged as default takes the app's current location, and a non-empty value
 * with no image path gets a map image URL built from its coordinates; both cases notify the view
 * listener. A click goes to the button listener, and the picker's outcome returns through
 * onActivityResult, which builds a value from coordinates, address, image file and map type.
 * internalSetValue is the shared step that stores a value and shows or hides the image.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SLocationInputView extends ImageIconInputView<SLocationValue> implements SCanBeChanged,
        SCanBeCleared, SView<SLocationValue>, WaitActivityResult {

    private SLocationValue location = SLocationValue.createEmpty();
    /**
     * Map type from the last picker result; -1 until one arrives or when the result lacks it.
     */
    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        initIconResourceId(R.drawable.ic_location_black_48dp);
    }

    @Override
    public SLocationValue getValue() {
        return location != null ? location.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SLocationValue locationValue) {
        if (locationValue == null) {
            locationValue = SLocationValue.createEmpty();
            locationValue.setControlId(getControlId());
        } else {
            locationValue = locationValue.clone(getControlId());
        }
        // isDefault may be null, and null counts as not default.
        if (locationValue.isEmpty() && locationValue.isDefault() != null && locationValue.isDefault()) {
            final Location currentLocation = NorranexApplication.getInstance().getLocation();
            locationValue.setLatitude(currentLocation.getLatitude());
            locationValue.setLongitude(currentLocation.getLongitude());
            updatePath(locationValue);
            // Marked non-empty only once coordinates and path are filled in.
            locationValue.setEmpty(false);
            notifyViewListener(locationValue);
        }
        else if(!locationValue.isEmpty() && StringUtils.isBlank(locationValue.getPath()) ) {
            updatePath(locationValue);
            notifyViewListener(locationValue);
        }
        // Every branch ends here, so the stored value is the adjusted copy.
        internalSetValue(locationValue);
    }

    private void internalSetValue(SLocationValue sValue) {
        location = sValue;
        final String path = location.getPath();
        // The path alone decides visibility, whatever the empty flag says.
        if (StringUtils.isNotBlank(path)) {
            showImage(path);
        } else {
            hideImage();
        }
    }

    private static void updatePath(SLocationValue value) {
        value.setPath(LocationUtils.getMapImageUrl(value.getLatitude(), value.getLongitude()));
    }

    public static SLocationInputView createView(Context context, LocationInput locationInput) {
        SLocationInputView tvLocation = new SLocationInputView(context);
        tvLocation.setControlId(locationInput.getControlId());
        tvLocation.setRequired(locationInput.isRequired());
        ImageView.ScaleType scaleType = locationInput.getImageScaleType();
        tvLocation.setScaleType(scaleType);
        return tvLocation;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        SLocationValue value = getValue();
        return value == null || value.isEmpty();
    }

    @Override
    public void clear() {
        // Goes straight to internalSetValue, bypassing setValue's current-location and map-path
        // filling, and still tells the listener.
        SLocationValue value = SLocationValue.createEmpty();
        value.setControlId(getControlId());
        internalSetValue(value);
        notifyViewListener(value);
    }

    @Override
    public boolean onActivityResult(SBundle result) {
        // Returns false in every case, including after handling a matching result.
        if (getControlId().equals(result.getControlId())) {

            Timber.d(result.toString());

            if (result.getResultCode() == Activity.RESULT_OK) {
                //get details
                Bundle extras = result.getData().getExtras();
                // Missing coordinate extras read as 0.0.
                double longitude = extras.getDouble("longitude");
                double latitude = extras.getDouble("latitude");
                String addressText = extras.getString("address");
                String filePath = extras.getString("file");
                mapType = extras.getInt("mapType", -1);

                SLocationValue sLocationValue = new SLocationValue(latitude, longitude, addressText);
                sLocationValue.setControlId(getControlId());
                sLocationValue.setPath(filePath);
                // Marked not default so a later setValue does not replace the picked point with
                // the current location.
                sLocationValue.setDefault(false);
                internalSetValue(sLocationValue);
                notifyViewListener(sLocationValue);
                notifyUserInputListener();
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change and mirrors the enabled flag into the held location.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (location != null) {
                location.setEnabled(enabled);
            }
        }
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Reports user input before clearing, so that listener fires ahead of the view listener's
     * notice of the empty value.
     */
    public void onClearInput() {
        notifyUserInputListener();
        clear();
    }
}
