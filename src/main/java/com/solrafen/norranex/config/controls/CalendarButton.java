/*
 * Configures a calendar control over the rows of its data source. fromJson first lets
 * AdvancedControlBase read the shared settings, then reads the four event field ids through
 * getFieldId and an optional view type. selectedTimeCalendar is created with the object and holds
 * the day the calendar shows.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.Calendar;

/**
 * Calendar of events, each event a row of the control's data source with a title, a description
 * and its start and end times. View type 1 is the agenda, 2 the day view.
 */
public class CalendarButton extends AdvancedControlBase {
    private String eventTitleFieldId;
    private String eventDescFieldId;
    private String eventStartFieldId;
    private String eventEndFieldId;
    private int viewType = 1;
    // the day the calendar shows; today when it opens
    private transient Calendar selectedTimeCalendar = Calendar.getInstance();

    public CalendarButton(Control control) {
        super(control);
    }

    /**
     * The field ids are kept without angle brackets. A missing description field leaves it null,
     * and events are then stored without one.
     */
    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        super.fromJson(json, config, configGson);
        eventTitleFieldId = getFieldId(json, "eventTitleFieldId");
        eventDescFieldId = getFieldId(json, "eventDescFieldId");
        eventStartFieldId = getFieldId(json, "eventStartFieldId");
        eventEndFieldId = getFieldId(json, "eventEndFieldId");
        JsonElement viewTypeJson = json.get("viewType");
        if (viewTypeJson != null) {
            // A view type given as a string, such as "2", also works, because getAsInt parses
            // numeric strings.
            viewType = viewTypeJson.getAsInt();
        }
    }

    /**
     * Returns null for a missing key or a JSON null. Otherwise it strips every angle bracket, so
     * "<StartTime>" becomes "StartTime".
     */
    private static String getFieldId(JsonObject json, String key) {
        JsonElement fieldIdJson = json.get(key);
        if (fieldIdJson == null || fieldIdJson.isJsonNull()) {
            return null;
        }
        return fieldIdJson.getAsString().replace("<", "").replace(">", "");
    }

    public String getEventTitleFieldId() {
        return eventTitleFieldId;
    }

    public String getEventDescFieldId() {
        return eventDescFieldId;
    }

    public String getEventStartFieldId() {
        return eventStartFieldId;
    }

    public String getEventEndFieldId() {
        return eventEndFieldId;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Calendar getSelectedTimeCalendar() {
        return selectedTimeCalendar;
    }
}
