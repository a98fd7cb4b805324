/*
 * Opens the form bound to a button. It builds a child form value from the button's control and its
 * parent form, increments the ad counter, then pushes the value onto the form manager with the
 * default navigation action.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SFormValue;

public class SFormButtonClick extends SFormButtonClickBase {

    public SFormButtonClick(Control control, SFormValue parentFormValue, String key, View parentView) {
        super(control, parentFormValue, key, parentView);
    }

    public SFormButtonClick(Control control, SFormValue parentFormValue, String key) {
        super(control, parentFormValue, key);
    }

    public SFormButtonClick(Control control, SFormValue parentFormValue) {
        super(control, parentFormValue);
    }

    @Override
    public void execute() {
        // The value is built before the push so that the new form starts with the parent's data
        // source item, parent links and key already set.
        final SFormValue value = createFormValue();
        updateBoundsCount();

        NorranexApplication.getFormManager().pushForm(value, NavigationAction.DEFAULT);
    }

}
