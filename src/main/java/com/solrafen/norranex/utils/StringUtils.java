/*
 * Provides a set lookup that ignores surrounding whitespace and a DecimalFormat builder that
 * always uses "." as decimal separator.
 */
package com.solrafen.norranex.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Set;

public class StringUtils {

    /**
     * Nulls match only each other; example: query " a " matches item "a". Scans the whole set
     * instead of using contains.
     */
    public static boolean containsTrimSpaces(Set<String> source, String query) {
        for (String item : source) {
            if (query == null && item == null) {
                return true;
            }
            if (item == null || query == null) {
                continue;
            }
            String trimmed = query.trim();
            if (trimmed.equals(item.trim())) {
                return true;
            }
        }
        return false;
    }

    public static DecimalFormat createFormatWithDecimalSeparator(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // Fixes the separator regardless of locale, so pattern "0.00" formats 1.5 as "1.50".
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        return format;
    }

}
