/*
 * Holds a geographic point as latitude and longitude doubles plus an optional description, on top
 * of an image value whose path can carry a map image URL. setTextValue parses "lat,lng" and
 * toString writes it back, both through the same DecimalFormat factory, while clear resets both
 * coordinates and the inherited text. addValueFieldToJSON builds the serialized "value" object and
 * adds the map image path only when the control configured for this value asks for it. clone
 * copies coordinates and description through copyTo and then assigns the new control id.
 */
package com.solrafen.norranex.values;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SLocationValue extends SImageValue {
    /**
     * Copies the inherited image state first, then the coordinates and description. clone relies
     * on this before it overrides the control id.
     */
    protected final void copyTo(SLocationValue target) {
        super.copyTo(target);
        target.latitude = this.latitude;
        target.longitude = this.longitude;
        target.description = this.description;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        // The nested object is put into json before it is filled. org.json keeps the reference, so
        // the later puts still show up under "value".
        JSONObject object = new JSONObject();
        json.put("value", object);
        object.put("address", getDescription() == null ? "" : getDescription());
        // Coordinates are written as strings from String.valueOf, so 52.5 becomes "52.5". They do
        // not go through the six-digit DecimalFormat that toString uses.
        object.put("longitude", String.valueOf(getLongitude()));
        object.put("latitude", String.valueOf(getLatitude()));
        // Looks up the control by this value's control id and casts it to LocationInput. Any
        // failure there is only logged as a warning, and mapImage is then left out of the object.
        // When the control does not include map images, or the path is blank, mapImage is written
        // as an empty string.
        try {
            object.put("mapImage", ((LocationInput) NorranexApplication.getConfig().getControlById(getControlId())).
                    isIncludeMapImage() && StringUtils.isNotBlank(getPath()) ? getPath() : "");
        } catch (Exception e) {
            Timber.w(e.toString());
        }
    }

    private static final long serialVersionUID = 7854180120826973041L;
    private double latitude;
    private double longitude;
    private String description;

    public SLocationValue() {
    }

    public SLocationValue(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public SLocationValue clone(String newControlId) {
        SLocationValue clone = new SLocationValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    @Override
    public boolean equals (Object o) {
        // Equality looks only at the two coordinates, through Double.compare, so NaN equals NaN
        // and 0.0 differs from -0.0.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SLocationValue that = (SLocationValue) o;

        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each coordinate's 64 bits into an int the way Double.hashCode does, then combines
        // the two with 31. This matches the fields that equals compares.
        temp = Double.doubleToLongBits(this.latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public void setTextValue(String value) {
        // Expects "latitude,longitude": "52.5,13.4" sets 52.5 and 13.4, and any parts after the
        // second are ignored. Empty input, or a string with no comma, falls through to clear.
        if (!StringUtils.isEmpty(value)){
            String[] latLng = value.split(",");
            if (latLng.length >= 2){
                DecimalFormat format = getDecimalFormat();
                try {
                    latitude = format.parse(latLng[0]).doubleValue();
                    longitude = format.parse(latLng[1]).doubleValue();
                } catch (ParseException e) {
                    Timber.e(e, "Can't parse location from string");
                    clear();
                }
                // Returning here keeps a successful parse from reaching the clear call below.
                return;
            }
        }
        clear();
    }

    private void clear(){
        longitude = 0;
        latitude = 0;
        // Also blanks the text held by the parent class.
        super.setTextValue("");
    }

    @Override
    public String toString() {
        String result = "";
        // Returns empty text unless both coordinates are non-zero. A new or cleared value at 0,0
        // therefore prints as "".
        if (longitude != 0 && latitude != 0) {
            DecimalFormat format = getDecimalFormat();
            result = format.format(latitude) + "," + format.format(longitude);
        }
        return result;
    }

    private DecimalFormat getDecimalFormat() {
        // The pattern allows at most six fraction digits, so 12.3456789 is formatted as 12.345679.
        return com.solrafen.norranex.utils.StringUtils.createFormatWithDecimalSeparator("###.######");
    }

    public static SLocationValue createEmpty() {
        SLocationValue value = new SLocationValue();
        value.setEmpty(true);
        return value;
    }

    public void initializeDefault() {
        // Builds the map image URL from the current coordinates, so it must run after they are
        // set. On a fresh value it uses 0,0.
        setPath(LocationUtils.getMapImageUrlDefaultSize(getLatitude(), getLongitude()));
    }

}
