/*
 * Maps between data-source rows and calendar events using the title, description, start and end
 * field ids of a calendar control. It builds events from rows, matches events back to rows by
 * comparing the event id with the row's primary key, and builds where-clauses that limit a query
 * to a date range.
 */
package com.solrafen.norranex.ui.view.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.values.SValue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventItemTransformer {
    private final String titleField;
    private final String descField;
    private final String startTimeField;
    private final String endTimeField;

    public EventItemTransformer(final CalendarButton calendarControl) {
        this.titleField = calendarControl.getEventTitleFieldId();
        this.descField = calendarControl.getEventDescFieldId();
        this.startTimeField = calendarControl.getEventStartFieldId();
        this.endTimeField = calendarControl.getEventEndFieldId();
    }

    /**
     * The value map must hold entries for the title, start and end fields, and for the description
     * field when one is set.
     */
    public EventItem transform(DatasourceItem item) {
        final String primaryKey = item.getPrimaryKey();
        // Rows with a blank primary key give null, so the adapter skips them.
        if(StringUtils.isNotBlank(primaryKey)) {

            final Map<String, SValue> valueMap = item.getValues();

            final String title = valueMap.get(titleField).getTextValue();
            final String desc = descField != null ? valueMap.get(descField).getTextValue() : "";
            final String startTimeString = valueMap.get(startTimeField).getTextValue();
            final String endTimeString = valueMap.get(endTimeField).getTextValue();

            // An event needs both times; a row missing either gives null.
            if(StringUtils.isNotBlank(startTimeString) && StringUtils.isNotBlank(endTimeString)) {
                final long startTime = DateTimeUtils.localStringToDate(startTimeString, "datetime").getTime();
                final long endTime = DateTimeUtils.localStringToDate(endTimeString, "datetime").getTime();

                EventItem eventItem = new EventItem(title, desc, startTime, endTime);

                // The primary key must parse as an int, otherwise Integer.parseInt throws
                // NumberFormatException.
                eventItem.setId(Integer.parseInt(primaryKey));

                return eventItem;
            }
        }
        return null;
    }

    public static boolean isSameKey(final DatasourceItem dsItem, final EventItem eventItem) {
        // Compares text, so a primary key of 007 does not match an event with id 7.
        return dsItem != null && eventItem != null && Long.toString(eventItem.getId()).equals(dsItem.getPrimaryKey());
    }

    /**
     * Returns the first matching row, or null if none matches.
     */
    public static DatasourceItem findItem(final EventItem eventItem, final DataSourceDataProvider dataProvider) {
        for (DatasourceItem item : dataProvider.getItems()) {
            if(isSameKey(item, eventItem)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first matching row, or -1 if none matches.
     */
    public static int findPosition(final EventItem eventItem, final DataSourceDataProvider dataProvider) {
        final List<DatasourceItem> items = dataProvider.getItems();
        final int itemsCount = items.size();
        for (int index = 0; index < itemsCount; index++) {
            if(isSameKey(items.get(index), eventItem)) {
                return index;
            }
        }
        return -1;
    }

    public static WhereItem getStartWhereItem(final CalendarButton calendarControl, Calendar start) {
        // A transformer is built here only to read the start field id from the control.
        EventItemTransformer transformer = new EventItemTransformer(calendarControl);
        DataField field = new DataField();
        field.setId(transformer.startTimeField);
        field.setName(transformer.startTimeField);
        field.setFieldType("datetime");
        String startDate = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, start.getTime());
        // Together with getStopWhereItem this keeps events that start at or after start and end at
        // or before end, with both bounds sent as UTC strings.
        return new WhereItem(field, AdvancedSearchCondition.GREATER_OR_EQUAL, startDate, "AND");
    }

    public static WhereItem getStopWhereItem(final CalendarButton calendarControl, Calendar end) {
        EventItemTransformer transformer = new EventItemTransformer(calendarControl);
        DataField field = new DataField();
        field.setId(transformer.endTimeField);
        field.setName(transformer.endTimeField);
        field.setFieldType("datetime");
        String endDate = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, end.getTime());
        return new WhereItem(field, AdvancedSearchCondition.LESS_OR_EQUAL, endDate, "AND");
    }

}
