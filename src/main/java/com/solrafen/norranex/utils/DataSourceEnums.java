/*
 * Groups the enums that describe how data-source queries aggregate rows and how forms write rows
 * back. The two enums that have config names parse them case-insensitively and fall back to a
 * default instead of failing.
 */
package com.solrafen.norranex.utils;

/**
 * Enums shared by data-source actions and queries.
 */
public class DataSourceEnums {

    /**
     * Aggregate applied to the selected rows; NONE returns the rows themselves, CUSTOM is a server
     * formula.
     */
    public enum AggregateFunctionType {
        NONE,
        SUM,
        AVG,
        MIN,
        MAX,
        COUNT,
        FIRST,
        LAST,
        ALL,
        CUSTOM
    }

    /**
     * Whether a form submitted to a data source adds a row or updates one.
     */
    public enum SubmissionType {
        ADD("add"),
        UPDATE("update");

        /**
         * The config name that fromValue matches against.
         */
        private final String value;

        SubmissionType(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive; an empty or unknown value adds a row.
         */
        public static SubmissionType fromValue(String value) {
            for (SubmissionType type : values()) {
                // equalsIgnoreCase gives false for null, so null also ends at ADD; e.g. "Update"
                // gives UPDATE.
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return ADD;
        }
    }

    /**
     * Where an update form takes the row it shows: the row the form was opened from, or the row
     * its update filter selects.
     */
    public enum FillFormFrom {
        CURRENT_ITEM("currentItem"),
        FILTER("filter");

        private final String value;

        FillFormFrom(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive; an empty or unknown value uses the update filter.
         */
        public static FillFormFrom fromValue(String value) {
            for (FillFormFrom fillFormFrom : values()) {
                // "currentitem" matches CURRENT_ITEM whatever its case; null and any other text
                // end at FILTER.
                if (fillFormFrom.value.equalsIgnoreCase(value)) {
                    return fillFormFrom;
                }
            }
            return FILTER;
        }
    }
}
