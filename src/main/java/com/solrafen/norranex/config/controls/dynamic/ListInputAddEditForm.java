/*
 * Builds the add or edit form around a list input: the input goes to the superclass, the form is
 * full screen with a submit button that closes it, and one action is attached at construction.
 * Card inputs get an add-card or edit-card action; any other list input gets a data-source action
 * on the list's data source with the same submission type. Each lookup returns the form as built.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.util.Collections;

/**
 * Add or edit form of a row of a list input's built-in list (saved addresses, saved cards): the
 * list input's own controls on a full-screen form. An address is written to the list's data
 * source; a card goes through the card actions, which store it with Stripe and in its data source.
 */
public class ListInputAddEditForm extends UniversalFormControl implements DynamicControl {

    /**
     * Read only for non-card inputs, to get the data source id.
     */
    private transient AdvancedControl listControl;
    private AbstractListInput listInputControl;
    private DataSourceEnums.SubmissionType submissionType;

    public ListInputAddEditForm() {
    }

    public ListInputAddEditForm(AdvancedControl listControl, AbstractListInput listInputControl,
                                DataSourceEnums.SubmissionType submissionType, String controlId) {
        super(listInputControl);
        this.listControl = listControl;
        this.listInputControl = listInputControl;
        this.submissionType = submissionType;
        setControlType(ControlType.FULL_SCREEN);
        setControlId(controlId);
        setShowSubmitButton(true);
        setActionAfterSubmit(ActionAfterSubmit.CLOSE);
        // Runs last because createAction reads listControl, listInputControl and submissionType,
        // which must be set by then.
        setActions(Collections.singletonList(createAction()));
    }

    private FormAction createAction() {
        if (listInputControl instanceof CardInput) {
            // Only ADD gives the add-card action; EDIT, any other type or null gives edit-card.
            return new FormAction(submissionType == DataSourceEnums.SubmissionType.ADD
                    ? FormAction.ACTION_TYPE_ADD_CARD
                    : FormAction.ACTION_TYPE_EDIT_CARD);
        }
        FormAction action = new FormAction(FormAction.ACTION_TYPE_DATA_SOURCE);
        action.setDataSourceId(listControl.getDataSourceId());
        action.setSubmissionType(submissionType);
        return action;
    }

    public AbstractListInput getListInputControl() {
        return listInputControl;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }
}
