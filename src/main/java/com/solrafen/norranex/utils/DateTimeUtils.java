/*
 * Converts between Date objects, the text forms the app shows and the text forms data sources
 * keep, with the form chosen by a data field type. localFormat and utcFormat build a fresh
 * SimpleDateFormat per call from the field type, and every public conversion goes through them.
 * parse and toCalendar turn failures and nulls into null. Field types map to and from DataType
 * with "datetime" as the default both ways, so unknown types are handled as date and time.
 */
package com.solrafen.norranex.utils;

import com.solrafen.norranex.config.controls.DataType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Dates in two text forms. Local strings are what the app shows and types: "date" M/d/yyyy,
 * "time" h:mm a, "datetime" M/d/yyyy h:mm a, "fulltime" M/d/yyyy h:mm:ss a, in the device's
 * time zone. UTC strings are what data sources and the server keep: "datetime" and "fulltime" as
 * yyyy-MM-dd'T'HH:mm:ss'Z' in UTC; "date" (yyyy-MM-dd) and "time" (HH:mm:ss) name no moment, so
 * they are written as they are, with no zone shift. The field types are the data field types
 * "date", "time", "datetime" and "fulltime".
 */
public class DateTimeUtils {

    private static final String FIELD_DATE = "date";
    private static final String FIELD_TIME = "time";
    private static final String FIELD_DATETIME = "datetime";
    private static final String FIELD_FULL_TIME = "fulltime";

    /**
     * Short week day names, Sunday first (index 0), as alarm days are numbered.
     */
    public static final List<String> dayShortNames = Collections.unmodifiableList(
            new ArrayList<>(Arrays.asList(new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()).subList(1, 8)));

    /**
     * Only the four date field types give true; a null type gives false.
     */
    public static boolean isDateDataField(String fieldType) {
        return FIELD_DATE.equals(fieldType) || FIELD_TIME.equals(fieldType)
                || FIELD_DATETIME.equals(fieldType) || FIELD_FULL_TIME.equals(fieldType);
    }

    /**
     * Any field type but "date", "time" and "fulltime" gives DATETIME.
     */
    public static DataType convertDataFieldTypeToDateType(String fieldType) {
        if (FIELD_DATE.equals(fieldType)) {
            return DataType.DATE;
        } else if (FIELD_TIME.equals(fieldType)) {
            return DataType.TIME;
        } else if (FIELD_FULL_TIME.equals(fieldType)) {
            return DataType.FULL_TIME;
        }
        return DataType.DATETIME;
    }

    /**
     * Any type but DATE, TIME and FULL_TIME gives "datetime".
     */
    public static String convertDateTypeToDataFieldType(DataType dateType) {
        if (dateType == DataType.DATE) {
            return FIELD_DATE;
        } else if (dateType == DataType.TIME) {
            return FIELD_TIME;
        } else if (dateType == DataType.FULL_TIME) {
            return FIELD_FULL_TIME;
        }
        return FIELD_DATETIME;
    }

    /**
     * Goes through the field type name, so both overloads share one pattern table.
     */
    public static String convertDateToLocalString(Date date, DataType dateType) {
        return convertDateToLocalString(date, convertDateTypeToDataFieldType(dateType));
    }

    /**
     * A null date gives "".
     */
    public static String convertDateToLocalString(Date date, String fieldType) {
        if (date == null) {
            return "";
        }
        // The pattern uses Locale.US, so the marker is AM or PM whatever the device language; the
        // zone is the device default.
        return localFormat(fieldType).format(date);
    }

    /**
     * Null when the text does not parse in the local form of the field type.
     */
    public static Date localStringToDate(String value, String fieldType) {
        return parse(localFormat(fieldType), value);
    }

    /**
     * Tries the local form of the field type first, then the given pattern; null when neither
     * parses.
     */
    public static Date localStringToDateWithFormat(String value, String format, String fieldType) {
        Date date = localStringToDate(value, fieldType);
        if (date == null) {
            // The fallback pattern also parses with Locale.US and the device zone; blank text
            // gives null before either attempt.
            date = parse(new SimpleDateFormat(format, Locale.US), value);
        }
        return date;
    }

    /**
     * Null when the text does not parse in the local form of the field type.
     */
    public static Calendar parseLocalDateTime(String fieldType, String value) {
        return toCalendar(localStringToDate(value, fieldType));
    }

    public static String formatLocalDateTimeToUTC(DataType dateType, Date date) {
        return formatLocalDateTimeToUTC(convertDateTypeToDataFieldType(dateType), date);
    }

    public static String formatLocalDateTimeToUTC(String fieldType, Date date) {
        // Only "datetime", "fulltime" and unknown types shift to UTC; e.g. on a device at UTC+2,
        // 14:30 local becomes T12:30:00Z. Both datetime types write seconds, so a "datetime" value
        // read without seconds gets :00.
        return utcFormat(fieldType).format(date);
    }

    /**
     * Converts a local string to the UTC form; text that does not parse is returned unchanged.
     */
    public static String formatLocalDateTimeToUTC(String fieldType, String localValue) {
        Date date = localStringToDate(localValue, fieldType);
        // Blank or unparsable text passes through as it is, so a value already in UTC form comes
        // back unchanged.
        return date != null ? formatLocalDateTimeToUTC(fieldType, date) : localValue;
    }

    public static Date parseUTCStringDate(String value, String fieldType) throws ParseException {
        if (value == null) {
            // Null becomes a ParseException, so callers handle it like unparsable text.
            throw new ParseException("No date", 0);
        }
        // parse(String) reads from the start and may leave trailing text unread; for "date" and
        // "time" the result is in the device zone.
        return utcFormat(fieldType).parse(value.trim());
    }

    /**
     * Null when the text is blank or does not parse in the UTC form of the field type.
     */
    public static Calendar parseUTCDateTime(String fieldType, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return toCalendar(parseUTCStringDate(value, fieldType));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formulas do not know a value's field type, so the UTC forms of "datetime", "date" and
     * "time" are tried in turn.
     */
    public static Date parseUTCStringDateForFormulas(String value) throws ParseException {
        // The order matters: the date pattern reads just the leading part of a full datetime
        // string and would drop its time and UTC zone, so the datetime form goes first.
        for (String fieldType : new String[]{FIELD_DATETIME, FIELD_DATE, FIELD_TIME}) {
            try {
                return parseUTCStringDate(value, fieldType);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new ParseException("Unparseable date: " + value, 0);
    }

    /**
     * 00:00:00.000 of the first day of the calendar's month.
     */
    public static Calendar getFirstSecondOfMonth(Calendar month) {
        // Works on a clone, so the caller's calendar is left as it is.
        Calendar result = (Calendar) month.clone();
        result.set(Calendar.DAY_OF_MONTH, 1);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * 23:59:59.000 of the last day of the calendar's month.
     */
    public static Calendar getLastSecondOfMonth(Calendar month) {
        Calendar result = getFirstSecondOfMonth(month);
        // getActualMaximum reads the length of this month, e.g. 28 or 29 for February depending on
        // the year; milliseconds stay 0 from getFirstSecondOfMonth.
        result.set(Calendar.DAY_OF_MONTH, result.getActualMaximum(Calendar.DAY_OF_MONTH));
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);
        result.set(Calendar.SECOND, 59);
        return result;
    }

    private static SimpleDateFormat localFormat(String fieldType) {
        String pattern;
        // Any type but "date", "time" and "fulltime" uses the "datetime" pattern, in line with
        // convertDataFieldTypeToDateType.
        if (FIELD_DATE.equals(fieldType)) {
            pattern = "M/d/yyyy";
        } else if (FIELD_TIME.equals(fieldType)) {
            pattern = "h:mm a";
        } else if (FIELD_FULL_TIME.equals(fieldType)) {
            pattern = "M/d/yyyy h:mm:ss a";
        } else {
            pattern = "M/d/yyyy h:mm a";
        }
        // A new instance per call, since SimpleDateFormat keeps parse state and is not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static SimpleDateFormat utcFormat(String fieldType) {
        if (FIELD_DATE.equals(fieldType)) {
            // No zone is set for "date" and "time", so they read and write in the device zone,
            // like the local forms, and stay unshifted.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        } else if (FIELD_TIME.equals(fieldType)) {
            return new SimpleDateFormat("HH:mm:ss", Locale.US);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The quoted Z is literal text, so the zone must be set on the format itself for the
        // written clock to be UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parse(SimpleDateFormat format, String value) {
        // Blank text is treated like unparsable text instead of reaching the parser.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar toCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the device zone and locale; only the instant comes from the
        // date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
