/*
 * Holds one shared report as read and written by Gson: its name, URL, form id, content type,
 * report id and completion flag. The nested Type enum maps content-type strings to a constant and
 * a display title.
 */
package com.solrafen.norranex.ui.view;

import com.google.gson.annotations.SerializedName;

public class SharedReport {

    public enum Type {
        @SerializedName("application/pdf")
        PDF("application/pdf", "Pdf"),
        @SerializedName("application/vnd.ms-excel")
        XLS("application/vnd.ms-excel", "Excel"),
        @SerializedName("*/*")
        INVALID("*/*", "Unknown");
        private transient String value;
        private transient String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }


        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns INVALID for any unknown string, and also for null, because the equals check
         * never matches null.
         */
        public static Type fromValue(final String value) {
            for (Type val : values()) {
                if (val.getValue().equals(value)) {
                    return val;
                }
            }
            return INVALID;
        }
    }

    @SerializedName("reportName")
    public String name = "";
    @SerializedName("reportUrl")
    public String url = "";
    public String formId = "";
    /**
     * Stays null when the JSON has no "reportContentType".
     */
    @SerializedName("reportContentType")
    public Type type;
    @SerializedName("reportId")
    public String reportId = "";
    @SerializedName("isComplete")
    public boolean isComplete = false;
}
