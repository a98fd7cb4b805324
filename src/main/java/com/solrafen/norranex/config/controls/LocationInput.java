/*
 * Configures a form input that captures a location. It names the request parameters for latitude,
 * longitude, address and an optional map image, and the field ids that receive the location,
 * address and map image. getFieldId reports the location field. The default value is a formula
 * string with a separate on/off flag, and the image scale type is exposed for scaling.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView.ScaleType;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValueByFormula;

public class LocationInput extends FormInput implements HasFieldId, Scalable, HasDefaultValueByFormula {

    private double latitude = 0d;
    private double longitude = 0d;
    /**
     * All parameter names start empty and stay so until a setter assigns them.
     */
    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private String addressParameterName = "";
    private String mapImageParameterName = "";
    private boolean includeMapImage;

    /**
     * The flag and the formula text are separate: setDefaultValue(boolean) changes only this flag,
     * and setDefaultValue(String) changes only defaultValue.
     */
    private boolean isDefaultValue;
    private String defaultValue = "";

    /**
     * All three field ids start as FieldId.EMPTY until set.
     */
    private FieldId locationFieldId = FieldId.EMPTY;
    private FieldId addressFieldId = FieldId.EMPTY;
    private FieldId mapImageFieldId = FieldId.EMPTY;
    /**
     * Marked transient, so Java serialization and Gson's default settings skip it; a new instance
     * starts at FIT_XY.
     */
    private transient ScaleType imageScaleType = ScaleType.FIT_XY;

    public LocationInput() {
    }

    public LocationInput(NorranexButton source) {
        super(source);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(FieldId addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }

    public void setMapImageFieldId(FieldId mapImageFieldId) {
        this.mapImageFieldId = mapImageFieldId;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setMapImageParameterName(String mapImageParameterName) {
        this.mapImageParameterName = mapImageParameterName;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    public boolean isDefaultValue() {
        return isDefaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        isDefaultValue = defaultValue;
    }

    /**
     * For HasFieldId the location field id stands for the whole control; the address and map image
     * ids are read only through their own getters.
     */
    @Override
    public FieldId getFieldId() {
        return getLocationFieldId();
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
