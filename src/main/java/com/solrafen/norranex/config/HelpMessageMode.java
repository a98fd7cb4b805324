/*
 * Maps stored integer codes 0 to 3 to help-message display modes; any other code, e.g. 7, resolves
 * to NOT_SHOW.
 */
package com.solrafen.norranex.config;

public enum HelpMessageMode {
    FIRST_USAGE(0), ON_NAVIGATION_BAR(1), BOTH(2), NOT_SHOW(3);

    public final int value;

    HelpMessageMode(int value) {
        this.value = value;
    }

    public static HelpMessageMode fromInt(int code) {
        for (HelpMessageMode item : HelpMessageMode.values()) {
            if (item.value == code) return item;
        }
        return NOT_SHOW;
    }
}
