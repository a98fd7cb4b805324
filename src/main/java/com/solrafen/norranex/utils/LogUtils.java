/*
 * Gives log messages one readable way to name a control, built only from the control's runtime
 * class and its getControlId value.
 */
package com.solrafen.norranex.utils;

import com.solrafen.norranex.config.controls.Control;

public class LogUtils {

    /**
     * The control's class and id, e.g. "TextLabel[label1]"; "null" for no control.
     */
    public static String makeLogInfoForControl(Control control) {
        if (control == null) {
            return "null";
        }
        return control.getClass().getSimpleName() + "[" + control.getControlId() + "]";
    }
}
