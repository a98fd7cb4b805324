/*
 * Keeps the id of the field that holds a location for a directions button.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

/**
 * Button that shows the way to the location in a field.
 */
public class GetDirectionsButton extends NorranexButton {
    /**
     * FieldId.EMPTY by default, also after super(button), so getLocationFieldId returns EMPTY
     * rather than null until it is set.
     */
    private FieldId locationFieldId = FieldId.EMPTY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private GetDirectionsButton() {
    }

    public GetDirectionsButton(NorranexButton button) {
        super(button);
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }
}
