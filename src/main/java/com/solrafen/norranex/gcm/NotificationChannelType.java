/*
 * Lists the notification channel kinds, each mapped to the string ID under which its Android
 * channel is registered.
 */
package com.solrafen.norranex.gcm;

public enum NotificationChannelType {

    OFFLINE_SUBMIT("offline_submit_channel1.1"),
    REPORTS("reports_channel1.1"),
    REMINDER("reminder_channel1.1"),
    SERVICE("service_channel1.1"),
    PUSH("push_channel1.1"),
    DEFAULT("default_channel1.1");

    private final String value;

    NotificationChannelType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
