/*
 * Adds no fields or parsing; it only marks an advanced control as an AdvancedList.
 */
package com.solrafen.norranex.config.controls;

public class AdvancedListControl extends AdvancedControlBase implements AdvancedList {
    public AdvancedListControl(Control ctrl) {
        super(ctrl);
    }

    public AdvancedListControl() {
    }
}
