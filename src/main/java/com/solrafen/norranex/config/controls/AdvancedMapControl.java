/*
 * Parses map settings on top of the base advanced-control fields: a location field id, pin icon
 * settings, an optional annotation view and optional tracking settings. The cell controls inside
 * the annotation view are parsed one by one through ControlParser. A key that is absent leaves its
 * field null, 0 or false, except the annotation title, which falls back to an empty string.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ControlParser;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControlBase {
    private String locationFieldId;
    private int annotationHeight;
    private int annotationWidth;
    /**
     * Null until fromJson meets a non-null annotationView, so callers of getAnnotationControls
     * must handle null.
     */
    private List<Control> annotationControls;
    /**
     * Not read from JSON here; it changes only through its setter.
     */
    private String listRepresentationControlId;
    private String pinIconField;
    private String pinIcon;
    private String annotationViewTitle;

    private TrackingSettings trackingSettings;

    /**
     * Set to true exactly when fromJson finds a tracking key, at the same moment trackingSettings
     * is built.
     */
    private boolean enableTracking = false;

    public AdvancedMapControl() {
    }

    public AdvancedMapControl(final Control ctrl) {
        super(ctrl);
    }

    @Override
    public void fromJson(final JsonObject ctrlObj, final Config config, final Gson gson) {
        super.fromJson(ctrlObj, config, gson);

        annotationViewTitle = ctrlObj.has("annotationViewTitle") ?
                ctrlObj.get("annotationViewTitle").getAsString() : "";

        if (ctrlObj.get("locationFieldId") != null)
            locationFieldId = ctrlObj.get("locationFieldId").getAsString();

        if (ctrlObj.get("differentMapPinsIcon") != null) {
            pinIcon = ctrlObj.get("differentMapPinsIcon").getAsString();
        }

        if (ctrlObj.get("mapPinsImageFieldId") != null) {
            pinIconField = ctrlObj.get("mapPinsImageFieldId").getAsString();
        }

        JsonElement annotationViewEl = ctrlObj.get("annotationView");
        // An absent or JSON-null annotationView is skipped. Once it is present, cellHeight and
        // cellWidth are optional, but cellControls is required. A missing cellControls key throws
        // NullPointerException, and a value that is not an array makes getAsJsonArray throw
        // IllegalStateException.
        if (annotationViewEl != null && !annotationViewEl.isJsonNull()) {
            JsonObject annotationViewObj = annotationViewEl.getAsJsonObject();
            if (annotationViewObj.get("cellHeight") != null)
                annotationHeight = annotationViewObj.get("cellHeight").getAsInt();

            if (annotationViewObj.get("cellWidth") != null)
                annotationWidth = annotationViewObj.get("cellWidth").getAsInt();

            JsonArray cellControlsObj = annotationViewObj.get("cellControls").getAsJsonArray();
            // A fresh list replaces any earlier one, and the cell controls keep the array's order.
            annotationControls = new ArrayList<Control>();
            for (int i = 0; i < cellControlsObj.size(); i++) {
                final Control annotationControl = ControlParser.parse(cellControlsObj.get(i).getAsJsonObject(), gson, config);
                annotationControls.add(annotationControl);
            }
        }
        // has() is also true for an explicit JSON null value, and in that case getAsJsonObject
        // throws IllegalStateException.
        if (ctrlObj.has("tracking")) {
            enableTracking = true;
            final JsonObject trackingObject = ctrlObj.get("tracking").getAsJsonObject();
            // The settings object is created here and then filled from the nested tracking object
            // by its own fromJson.
            trackingSettings = new TrackingSettings();
            trackingSettings.fromJson(trackingObject);
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<Control> getAnnotationControls() {
        return annotationControls;
    }

    public String getListRepresentationControlId() {
        return listRepresentationControlId;
    }

    public void setListRepresentationControlId(String listRepresentationControlId) {
        this.listRepresentationControlId = listRepresentationControlId;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

    public String getAnnotationViewTitle() {
        return annotationViewTitle;
    }
}
