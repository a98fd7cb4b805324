/*
 * Date/time value backed by a Calendar, plus a DataType format that governs how it is shown and
 * parsed as text. Text is produced only when the value is neither flagged empty nor missing a
 * calendar, and blank text clears the calendar.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SCalendarValue extends SValue {
    private static final long serialVersionUID = 1404995303733324210L;

    private Calendar calendar;
    /**
     * Defaults to DATETIME; the controlId constructor keeps this default.
     */
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {

    }

    public SCalendarValue(DataType format) {
        this.format = format;
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCalendarValue clone) {
        super.copyTo(clone);
        clone.format = format;
        if (calendar != null) {
            // The calendar is copied, so changing the clone's date leaves the source untouched; a
            // null calendar stays null in the clone.
            clone.calendar = (Calendar) calendar.clone();
        }
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    @Override
    public SCalendarValue clone(String controlId) {
        SCalendarValue clone = new SCalendarValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public String getTextValue() {
        String result = "";
        final Calendar calendar = getCalendar();
        // Both checks must pass: the empty flag hides a set calendar, and a null calendar gives ""
        // even when the value is not flagged empty.
        if (!isEmpty() && calendar != null) {
            result = DateTimeUtils.convertDateToLocalString(calendar.getTime(), getFormat());
        }
        return result;
    }

    @Override
    public void setTextValue(String textValue) {
        if (StringUtils.isNotBlank(textValue)) {
            // The text is read with the field type derived from the current format, so the format
            // must be set before text is assigned.
            Date date = DateTimeUtils.localStringToDate(textValue, DateTimeUtils.convertDateTypeToDataFieldType(getFormat()));

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            setCalendar(calendar);
        }
        else {
            // Blank or null text clears the calendar; the empty flag is not changed here.
            setCalendar(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SCalendarValue)) return false;
        if (!super.equals(o)) return false;

        SCalendarValue that = (SCalendarValue) o;

        // Only the calendar is compared beyond the parent's fields, so two values that differ only
        // in format are equal.
        if (calendar != null ? !calendar.equals(that.calendar) : that.calendar != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (calendar != null ? calendar.hashCode() : 0);
        return result;
    }

    public static SCalendarValue createEmpty() {
        SCalendarValue value = new SCalendarValue();
        value.setEmpty(true);
        return value;
    }

}
