/*
 * Copies an advanced control's detail view id, title and pages into a full-screen form at
 * construction; every config lookup returns that same form.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.UniversalFormControl;

/**
 * The detail view of an advanced list as a form of its own: the list's detail controls on one
 * page, under the detail view's id and title. It only shows a row, so it submits nothing.
 */
public class AdvancedControlDetailWrapper extends UniversalFormControl implements DynamicControl {

    public AdvancedControlDetailWrapper() {
    }

    public AdvancedControlDetailWrapper(AdvancedControl control) {
        setControlType(ControlType.FULL_SCREEN);
        setControlId(control.getDetailViewControlId());
        setTitle(control.getDetailViewTitle());
        // Pages are read from the control only here; the wrapper never asks for them again.
        setPages(control.getPages());
        setShowSubmitButton(false);
        setActionAfterSubmit(ActionAfterSubmit.NONE);
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }
}
