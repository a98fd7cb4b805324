/*
 * Serializable payload that a child form hands to its parent. The value and navigation action are
 * fixed when it is built; the table id, row position and parent control id are public and are
 * filled in afterwards as needed.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;

/**
 * The value a child form hands back to the form that opened it, with how the child was opened and
 * where the value goes (table and row, or the control that opened it).
 */
public class FormResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public final SFormValue resultValue;
    public final NavigationAction resultNavigationAction;
    public String tableId;
    /**
     * An Integer rather than an int, so the position can be left null.
     */
    public Integer position;
    public String parentControlId;

    public FormResult(SFormValue resultValue, NavigationAction resultNavigationAction) {
        this.resultValue = resultValue;
        this.resultNavigationAction = resultNavigationAction;
    }
}
