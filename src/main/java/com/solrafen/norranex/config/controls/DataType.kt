/*
 * Lists the data types a control can hold and maps two string vocabularies onto them: control type
 * names through resolveType, and data field type names through dataFieldToDataType. Both return
 * TEXT for any string they do not match.
 */
package com.solrafen.norranex.config.controls

enum class DataType {
    TEXT,
    NUMBER,
    EMAIL,
    PASSWORD,
    DATETIME,
    DATE,
    TIME,
    FULL_TIME,
    BOOLEAN,
    DATASOURCE,
    CURRENCY,
    WEB_SITE,
    PHONE,
    CUSTOM,
    SSN,
    ZIP;

    companion object {
        @JvmStatic
        fun resolveType(stringType: String): DataType {
            // Matching is exact and case-sensitive, so "Text", "boolean" and "datasource" all stay
            // TEXT; resolveType has no case that gives BOOLEAN or DATASOURCE.
            var result = TEXT
            if ("text" == stringType) {
                result = TEXT
            } else if ("number" == stringType) {
                result = NUMBER
            } else if ("email address" == stringType) {
                result = EMAIL
            } else if ("password" == stringType) {
                result = PASSWORD
            } else if ("date" == stringType) {
                result = DATE
            } else if ("time" == stringType) {
                result = TIME
            } else if ("datetime" == stringType) {
                result = DATETIME
            } else if ("fulltime" == stringType) {
                result = FULL_TIME
            } else if ("currency" == stringType) {
                result = CURRENCY
            } else if ("web site" == stringType) {
                result = WEB_SITE
            } else if ("phone number" == stringType) {
                result = PHONE
            } else if ("custom" == stringType) {
                result = CUSTOM
            } else if ("ssn" == stringType) {
                result = SSN
            } else if ("zip" == stringType) {
                result = ZIP
            }

            return result
        }

        /**
         * Uses a different vocabulary from resolveType: "numeric" gives NUMBER here, while
         * "number" falls to TEXT, and "boolean" gives BOOLEAN.
         */
        @JvmStatic
        fun dataFieldToDataType(fieldType: String): DataType =
            when(fieldType) {
                "numeric" -> NUMBER
                "date" -> DATE
                "time" -> TIME
                "boolean" -> BOOLEAN
                "datetime" -> DATETIME
                else -> TEXT
            }
    }
}
