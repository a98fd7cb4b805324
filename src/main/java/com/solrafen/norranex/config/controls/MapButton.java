/*
 * Extends the nearby-map control with one location value and the ids of the pin and location
 * fields. The location is null and both ids are empty until set.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.values.SLocationValue;

public class MapButton extends MapNearbyControl {

    private SLocationValue location;
    private String pinFieldId = "";
    private String locationFieldId = "";

    public MapButton() {
    }

    /**
     * Hands the id to the parent constructor, which sets it as the control id.
     */
    public MapButton(String controlId) {
        super(controlId);
    }

    public SLocationValue getLocation() {
        return location;
    }

    public void setLocation(SLocationValue location) {
        this.location = location;
    }

    public String getPinFieldId() {
        return pinFieldId;
    }

    public void setPinFieldId(String pinFieldId) {
        this.pinFieldId = pinFieldId;
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
