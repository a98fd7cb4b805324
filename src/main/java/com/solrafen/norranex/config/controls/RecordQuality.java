/*
 * Recording quality levels, parsed from lowercase names.
 */
package com.solrafen.norranex.config.controls;

public enum RecordQuality {
    LOW, MEDIUM, HIGH;

    /**
     * Matching is case-sensitive and falls back to MEDIUM, so "HIGH" or null both give MEDIUM.
     */
    public static RecordQuality fromString(String quality) {
        if("low".equals(quality)) {
            return LOW;
        } else if ("medium".equals(quality)) {
            return MEDIUM;
        } else if ("high".equals(quality)) {
            return HIGH;
        } else {
            return MEDIUM;
        }
    }
}
