/*
 * Decides whether one row field value passes one filter condition when filtering local data source
 * rows. rowWasPassedFilterItem settles IS_NULL first, then picks a comparison by the filtered
 * field's type. Each helper parses the row value and the filter's query values and returns false
 * for conditions it does not handle. The numeric, date and boolean helpers also return false for
 * an empty row value. A field type not listed in the switch always gives false.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import java.util.Calendar;

/**
 * Compares values of fields with filter condition to check if a record/row in local DS should pass
 * through filtering that is set in Norranex designer
 *
 */
class LocalDSComparisonHelper
{
    /**
     * A null row value is replaced by an empty string before the type switch, so only IS_NULL can
     * see the real null. Every other comparison works on "".
     */
    public static boolean rowWasPassedFilterItem(String rowFieldValue, WhereItem filterItem)
    {
        boolean result = false;
        AdvancedSearchCondition filterItemCondition = filterItem.getCondition();
        if (AdvancedSearchCondition.IS_NULL.equals(filterItemCondition))
        {
            // if fields value should be null then we don't need further checking of its type
            result = applyIsNullComparation(rowFieldValue);
        }
        else
        {
            // Check further
            String filteredFieldFieldType = filterItem.getField().getFieldType();
            String safeRowFieldValue = rowFieldValue == null ? "" : rowFieldValue;
            switch (filteredFieldFieldType)
            {
                case "date":
                case "time":// Even if this is time field its value in record in DB is saved with date. So we can parse this value and compare with filter as with date value
                case "fulltime":
                case "datetime":
                    result = applyDateTimeComparison(filterItem, safeRowFieldValue);
                    break;

                case "location":
                    result = applyLocationComparison(filterItem, safeRowFieldValue);
                    break;

                case "numeric":
                    result = applyNumericComparison(filterItem, safeRowFieldValue);
                    break;

                case "text":
                case "enum":
                case "address":
                    result = applyTextComparison(filterItem, safeRowFieldValue);
                    break;

                case "boolean":
                    result = applyBooleanComparison(filterItem, safeRowFieldValue);
                    break;
            }
        }
        return result;
    }

    private static boolean applyIsNullComparation(String rowFieldValue)
    {
        // The stored text "null" also counts as null.
        return rowFieldValue == null || rowFieldValue.equals("null");
    }

    /**
     * Both the row value and the filter values go through Double.parseDouble, which throws
     * NumberFormatException on non-numeric text.
     */
    private static boolean applyNumericComparison(WhereItem filterItem, String safeRowFieldValue)
    {
        if (safeRowFieldValue.length() == 0)
        {
            return false;
        }
        double value = Double.parseDouble(safeRowFieldValue);

        switch (filterItem.getCondition())
        {
            case EQUALS:
                return value == Double.parseDouble(filterItem.getQuerySingleVarValue());
            case NOT_EQUALS:
                return value != Double.parseDouble(filterItem.getQuerySingleVarValue());
            case LESS:
                return value < Double.parseDouble(filterItem.getQuerySingleVarValue());
            case GREATER:
                return value > Double.parseDouble(filterItem.getQuerySingleVarValue());
            case LESS_OR_EQUAL:
                return value <= Double.parseDouble(filterItem.getQuerySingleVarValue());
            case GREATER_OR_EQUAL:
                return value >= Double.parseDouble(filterItem.getQuerySingleVarValue());
            // RANGE reads the "from" and "to" variables and includes both ends. For example, 5
            // passes a range from 5 to 10.
            case RANGE:
                double from = Double.parseDouble(filterItem.getQueryVarValue("from"));
                double to = Double.parseDouble(filterItem.getQueryVarValue("to"));
                // Number should be between "from" and "to" or equal to one of those values
                return value >= from && value <= to;
        }
        return false;
    }

    /**
     * Row and filter values are parsed by DateTimeUtils.parseUTCDateTime using the field's type. A
     * row value that does not parse gives false.
     */
    private static boolean applyDateTimeComparison(WhereItem filterItem, String safeRowFieldValue)
    {
        if (safeRowFieldValue.length() == 0) {
            return false;
        }
        String fieldType = filterItem.getField().getFieldType();
        // Compare with seconds excluding
        Calendar value = DateTimeUtils.parseUTCDateTime(fieldType, safeRowFieldValue);
        if (value == null) {
            return false;
        }

        // Seconds and milliseconds are cleared on the row value only, so comparisons work to the
        // minute. The filter value is used as parsed.
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        String filterDateTimeStr = filterItem.getQuerySingleVarValue() != null ? filterItem.getQuerySingleVarValue() : null;

        switch (filterItem.getCondition())
        {
            case EQUALS:
                return value.equals(DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr));
            case NOT_EQUALS:
                return !value.equals(DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr));
            case LESS:
                return value.before(DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr));
            case GREATER:
                return value.after(DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr));
            case LESS_OR_EQUAL:
                Calendar before = DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr);
                return value.before(before) || value.equals(before);
            case GREATER_OR_EQUAL:
                Calendar after = DateTimeUtils.parseUTCDateTime(fieldType, filterDateTimeStr);
                return value.after(after) || value.equals(after);
            // The lower bound comes from the single query value and the upper bound from the "to"
            // variable. Both ends are inclusive.
            case RANGE:
                Calendar beforeCalendar = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQueryVarValue("to"));
                Calendar afterCalendar = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQuerySingleVarValue());
                return (value.after(afterCalendar) || value.equals(afterCalendar)) && (value.before(beforeCalendar) || value.equals(beforeCalendar));
        }
        return false;
    }

    /**
     * EQUALS and NOT_EQUALS compare with exact case. CONTAINS and DOES_NOT_CONTAIN lowercase both
     * sides, so "Main Street" contains "street". Empty row values are compared like any other
     * text.
     */
    private static boolean applyTextComparison(WhereItem filterItem, String safeRowFieldValue)
    {
        switch (filterItem.getCondition())
        {
            case EQUALS:
                return safeRowFieldValue.equals(filterItem.getQuerySingleVarValue());
            case NOT_EQUALS:
                return !safeRowFieldValue.equals(filterItem.getQuerySingleVarValue());
            case CONTAINS:
                return safeRowFieldValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase());
            case DOES_NOT_CONTAIN:
                return !safeRowFieldValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase());
        }
        return false;
    }

    /**
     * Both the row value and the filter's "location" variable are parsed by LocationUtils. If
     * either fails to parse, the row does not pass.
     */
    private static boolean applyLocationComparison(WhereItem filterItem, String safeRowFieldValue)
    {
        SLocationValue location = LocationUtils.parseLocation(safeRowFieldValue, "");
        SLocationValue locationFromSearchCriteria = LocationUtils.parseLocation(filterItem.getQueryVarValue("location"), "");
        if (location == null)
        {
            return false;
        }
        if (locationFromSearchCriteria == null)
        {
            return false;
        }

        double distance = Double.parseDouble(filterItem.getQueryVarValue("distance"));
        // The distance is computed in kilometres and converted to miles before it is compared with
        // the filter's "distance" variable.
        double distanceFromLocation = DistanceUtils.km2mi(DistanceUtils.calcDistance(location.getLatitude(), location.getLongitude(), locationFromSearchCriteria.getLatitude(), locationFromSearchCriteria.getLongitude()));
        AdvancedSearchCondition conditionValue = filterItem.getCondition();
        // WITHIN_X_MILES passes at or under the distance. Any other condition passes at or over
        // it, so a row exactly at the limit passes both.
        return conditionValue.equals(AdvancedSearchCondition.WITHIN_X_MILES)
                ? distanceFromLocation <= distance
                : distanceFromLocation >= distance;
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. Any other text, such as "1" or
     * "yes", counts as false. Only EQUALS and NOT_EQUALS can pass.
     */
    private static boolean applyBooleanComparison(WhereItem filterItem, String safeRowFieldValue)
    {

        if (safeRowFieldValue.length() == 0) {
            return false;
        }
        boolean value = Boolean.parseBoolean(safeRowFieldValue);

        switch (filterItem.getCondition())
        {
            case EQUALS:
                return value == Boolean.parseBoolean(filterItem.getQuerySingleVarValue());
            case NOT_EQUALS:
                return value != Boolean.parseBoolean(filterItem.getQuerySingleVarValue());
        }
        return false;
    }
}
