/*
 * Declares what every control of the app config exposes: its frame, titles, fonts, allowed user
 * types, theme, the formulas that enable or show it, layout constraints and pages of child
 * controls. Child controls are reached through getPages or through the deprecated flat
 * getControls, and getControlByControlId searches among them. A container button wraps exactly one
 * control, which getWrappedControl returns.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.ui.view.Constraint;

import java.util.List;

/**
 * A control of the app config: what every control type exposes to the screens, forms and
 * submissions.
 */
public interface Control {

    NorranexFrame getFrame();

    String getImageUrl();

    String getTitle();

    String getControlId();

    String getCustomFontName();

    String getCustomFontStyle();

    String getName();

    UserTypeSettings getAllowedUserTypes();

    ControlType getControlType();

    /**
     * The controls of all pages in one list.
     */
    @Deprecated
    List<Control> getControls();

    AdSettings getAdSettings();

    /**
     * The "controlType" (or "tabType") the control was parsed from.
     */
    String getControlTypeConfig();

    String getLabel();

    @Deprecated
    ControlView getControlView();

    int getControlViewType();

    Formula getEnablingFormula();

    Formula getViewingFormula();

    String getTableInputId();

    boolean isSharingEnabled();

    boolean isAutoMoveIfHidden();

    /**
     * True for a button that only wraps one other control.
     */
    default boolean isControlContainer() {
        return false;
    }

    /**
     * The one control this container wraps, or null.
     */
    Control getWrappedControl();

    String getLinkedControlId();

    ButtonTheme getTheme();

    /**
     * Looks the id up among this control's children, or returns null.
     */
    Control getControlByControlId(String controlId);

    List<Constraint> getConstraints();

    List<NorranexPage> getPages();

    /**
     * Where a control sits in the navigation: a button on a page or a tab of the app.
     */
    enum ControlView {
        BUTTON,
        TAB
    }
}
