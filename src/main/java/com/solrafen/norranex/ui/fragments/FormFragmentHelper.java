/*
 * Sets up a FormView's starting state from the fragment's arguments and the form manager. Both
 * public entry points first resolve the form value, which is the manager's current value or a new
 * one for "controlId". They then look up its control, set its mode and initialise the view with
 * it. initNewState next applies a behaviour config derived from the navigation arguments, while
 * restoreState loads the given saved state. In both cases the value is set last. The helper keeps
 * only the arguments bundle and reads it for "action_to", "action_from", "navigationDirection" and
 * result data.
 */
package com.solrafen.norranex.ui.fragments;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.navigation.Direction;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.view.form.FormBehaviourConfig;
import com.solrafen.norranex.ui.view.form.FormResult;
import com.solrafen.norranex.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;

public class FormFragmentHelper {

    private final Bundle arguments;

    public FormFragmentHelper(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * Order matters: any state passed in the arguments is loaded first, then the behaviour is
     * configured and performed, and only then is the value set.
     */
    public void initNewState(FormView formView, Config config) {
        SFormValue sFormValue = initFormView(formView, config);

        FormBehaviourConfig behaviourConfig = getFormBehaviourConfig(sFormValue.getMode());
        FormView.State savedState = getState();
        if (savedState != null) {
            formView.loadState(savedState);
        }
        formView.setBehaviourConfig(behaviourConfig);
        formView.performBehaviour();
        formView.setValue(sFormValue);
    }

    /**
     * No behaviour config is applied here; the saved state alone decides what the view shows.
     */
    public void restoreState(FormView formView, Config config, Serializable state) {
        SFormValue sFormValue = initFormView(formView, config);
        formView.loadState(state);
        formView.setValue(sFormValue);
    }


    private SFormValue initFormView(FormView formView, Config config) {
        // The manager's current value takes precedence over the "controlId" argument.
        SFormValue sFormValue = NorranexApplication.getFormManager().getCurrentValue();
        if (sFormValue == null) {
            String startControlId = arguments.getString("controlId");
            sFormValue = new SFormValue(startControlId);
        }

        Control control = config.getControlById(sFormValue.getControlId());
        applyFormMode(sFormValue, control, (NavigationAction) arguments.get("action_to"));

        formView.initView(control, new FormValueDatabaseInteractor(formView.getContext().getApplicationContext()));
        formView.setType(getFormType());
        String parentControlId = getParentControlId();
        if (parentControlId != null) {
            formView.setParentControlId(parentControlId);
        }
        return sFormValue;
    }


    private FormView.State getState() {
        return (FormView.State) arguments.getSerializable("mainSaveState");
    }


    /**
     * Only a UniversalForm not opened through ADVANCED_CONTROL_ADD_OR_EDIT has its mode changed.
     * UPDATE gives edit, ADD gives add, and any other case gives default, overwriting any earlier
     * mode.
     */
    private void applyFormMode(SFormValue sFormValue, Control control, NavigationAction navigationAction) {
        int mode = SFormValue.MODE_DEFAULT;
        if (navigationAction != NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && control instanceof UniversalForm) {
            FormAction dataSourceAction = ((UniversalForm) control).getDataSourceAction();
            if (dataSourceAction != null) {
                switch (dataSourceAction.getSubmissionType()) {
                    case UPDATE:
                        mode = SFormValue.MODE_EDIT;
                        break;
                    case ADD:
                        mode = SFormValue.MODE_ADD;
                        break;
                }
            }
            sFormValue.setMode(mode);
        }
    }

    /**
     * Returns 1 for ADVANCED_CONTROL_ADD_OR_EDIT, 2 for ADVANCED_CONTROL_ENTER_DETAIL_VIEW and 0
     * for any other action or none.
     */
    private int getFormType() {
        NavigationAction action = (NavigationAction) arguments.get("action_to");
        if (action != null) {
            switch (action) {
                case ADVANCED_CONTROL_ADD_OR_EDIT:
                    return 1;
                case ADVANCED_CONTROL_ENTER_DETAIL_VIEW:
                    return 2;
            }
        }
        return 0;
    }

    private String getParentControlId() {
        // The parent id is read from the nested "start_arguments" bundle, not from the top-level
        // arguments.
        if (arguments.containsKey("start_arguments")) {
            Bundle startArguments = arguments.getBundle("start_arguments");
            if (startArguments != null) {
                if (startArguments.containsKey("parentControlId")) {
                    return startArguments.getString("parentControlId");
                }
            }
        }
        return null;
    }

    private FormBehaviourConfig getFormBehaviourConfig(int mode) {
        FormBehaviourConfig config = new FormBehaviourConfig();

        NavigationAction from = (NavigationAction) arguments.get("action_from");
        NavigationAction to = (NavigationAction) arguments.get("action_to");
        Direction navigationDirection = (Direction) arguments.getSerializable("navigationDirection");

        // Manual controls refresh when navigating backward or when arriving from DEFAULT or a
        // detail view.
        config.needRefreshManualControls = navigationDirection == Direction.BACKWARD || from == NavigationAction.DEFAULT ||
                from == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW;
        // Going backward skips loading unless it came from NAVIGATION_BUTTON_CLICK, so backward
        // from CHANGE_TAB gives false. Arriving from an external app also skips loading.
        config.needLoad = !(navigationDirection == Direction.BACKWARD && from != NavigationAction.NAVIGATION_BUTTON_CLICK) &&
                to != NavigationAction.FROM_EXTERNAL_APP;
        // Defaults are not calculated when editing through add/edit, when entering a table edit
        // form or when going backward.
        config.needCalcDefault = !(to == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && mode == SFormValue.MODE_EDIT)
                && to != NavigationAction.ENTER_TABLE_EDIT_FORM &&
                navigationDirection != Direction.BACKWARD;
        config.needSaveInitialState = to == NavigationAction.ENTER_TABLE_EDIT_FORM;

        // A form returning a value hands it on with the returned arguments. Position becomes -1
        // when those arguments lack it.
        if (arguments.containsKey("formResult")) {
            SFormValue sFormValue = (SFormValue) arguments.getSerializable("formResult");
            Bundle args = arguments.getBundle("returned_start_arguments");
            FormResult result = new FormResult(sFormValue, from);
            if (args != null) {
                if (args.containsKey("table_id")) {
                    result.tableId = args.getString("table_id");
                }

                if (args.containsKey("position")) {
                    result.position = args.getInt("position");
                } else {
                    result.position = -1;
                }

                if (args.containsKey("parentControlId")) {
                    result.parentControlId = args.getString("parentControlId");
                }
            }
            config.needProcessResult(result);
        }

        return config;
    }
}
