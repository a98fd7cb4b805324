package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.ui.view.form.ContainerView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

public class RadioInputManager {
    private SFormValue formValue;

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * If SRadioInputValue has been updated, fire all updates needed for radio group also .
     * Consider it as the listener for the SRadioInputValue value
     */
    public SValue onValueUpdated(SRadioInputValue radioInputValue, Collection<SView> sViewArrayList) {
        //add new value
        SFormValue formValue = this.formValue;
        formValue.addControlValue(radioInputValue);

        //update radio group
        SValue radioGroupValue = formValue.getValueByControlId(radioInputValue.getGroupId());
        // An unchecked button leaves the group value and its siblings untouched, so a group is
        // never cleared through this path.
        if (radioGroupValue != null && radioInputValue.isChecked()) { //only a checked button changes the group value
            String groupId = radioInputValue.getGroupId();
            String radioInputId = radioInputValue.getControlId();

            //other radio buttons of the group get unchecked
            updateRadioInputValue(formValue, sViewArrayList, groupId, radioInputId, false);

            // The group's text mirrors the checked button, and an empty text marks the group
            // empty.
            radioGroupValue.setTextValue(radioInputValue.getTextValue());
            radioGroupValue.setEmpty(radioInputValue.getTextValue().isEmpty());
        }
        // May be null when the form holds no value for the group id.
        return radioGroupValue;
    }

    /**
     * We need to update each radiobutton belonging to the radioInput's group that its checked button has changed.
     * Called when :
     * - Group has been checked or unchecked
     * - When new button has been checked, other buttons of the group need to be unchecked
     *
     * @param formValue     form value holding the values of the controls
     * @param sViewArrayList all views in the layout
     * @param groupId       RadioGroup id, which buttons needs to be updated
     * @param updatedRadioControlId The button which has been checked ( that's why we need to keep it checked while others will be unchecked )
     * @param viewChecked   boolean which indicates if newly added value is checked or unchecked
     * @return true if any radio button of the group was updated
     */
    public static boolean updateRadioInputValue(SFormValue formValue, Collection<SView> sViewArrayList, String groupId, String updatedRadioControlId, boolean viewChecked) {
        boolean isUpdated = false;
        // Views in containers are not matched here; each ContainerView updates its own children.
        // Container updates are not counted in the returned flag.
        for (SView sView : sViewArrayList) {
            if (sView instanceof SRadioInputView) {
                String viewControlId = sView.getControlId();
                SValue controlValue = formValue.getValueByControlId(viewControlId);

                //if button is in the same radiogroup -> update it
                if (!updatedRadioControlId.equals(viewControlId) && controlValue instanceof SRadioInputValue) {
                    SRadioInputValue sRadioInputValue = (SRadioInputValue) controlValue;
                    if (groupId.equals(sRadioInputValue.getGroupId())) {
                        sRadioInputValue.setChecked(viewChecked);
                        sView.setValue(sRadioInputValue);
                        isUpdated = true;
                    }
                }
            } else if (sView instanceof ContainerView) { //look into container views
                ContainerView containerView = (ContainerView) sView;
                containerView.updateRadioInputValue(groupId, updatedRadioControlId, viewChecked);
            }
        }
        return isUpdated;
    }

    /**
     * Enable/ disable the radio group value depending on its buttons
     */
    public void enableRadioGroup(String groupId, List<SValue> controlValues) {
        boolean needToEnable = isRadioGroupEnabled(groupId, controlValues);
        //get radio group SValue
        SValue radioGroup = formValue.getValueByControlId(groupId);
        // Without a group value there is nothing to enable, so the call is logged and dropped.
        if (radioGroup == null) {
            Timber.e("Radio group value with id = " + groupId + " not found");
            return;
        }
        radioGroup.setEnabled(needToEnable);
    }

    /**
     * @return true - if the group has at least one visible and enabled button among the given values
     */
    public static boolean isRadioGroupEnabled(String radioGroupId, List<SValue> controlValues) {
        boolean enableRadioGroup = false;
        //go through all SValues to see if this group has any visible / enabled radios
        for (SValue sValue : controlValues) {
            if (sValue instanceof SRadioInputValue) {
                SRadioInputValue radioValue = (SRadioInputValue) sValue;
                if (radioGroupId.equals(radioValue.getGroupId())) {
                    //if any radio button was enabled - we need to enable the group
                    enableRadioGroup = radioValue.isVisible() && radioValue.isEnabled();
                }
            }
            //if we found some enabled/visible button - no need to check another
            if (enableRadioGroup) {
                break;
            }
        }
        return enableRadioGroup;
    }


    /**
     * @param pages - {@link NorranexPage} list
     * @return - Radio Input Controls
     */
    public List<Control> getAllRadioInputs(List<NorranexPage> pages) {
        List<Control> sRadioInputControlBeanList = new ArrayList<>();
        for (NorranexPage pageControlsBean : pages) {
            List<Control> controls = pageControlsBean.getControls();
            for (Control control : controls) {
                if (control instanceof RadioInput) {
                    sRadioInputControlBeanList.add(control);
                }
            }
        }
        return sRadioInputControlBeanList;
    }


    /**
     * Update All radio inputs of the form:
     * - checked state of each button is taken from its group value
     */
    public void updateValues() {
        List<SValue> controlValues = this.formValue.getValues();
        for (SValue controlValue : controlValues) {
            if (controlValue instanceof SRadioInputValue) {
                SRadioInputValue radioInputValue = (SRadioInputValue) controlValue;
                updateValue(radioInputValue);
            }
        }
    }

    /**
     * Single radio value is checked if its text matches the non-empty group value
     */
    public void updateValue(SRadioInputValue radioInputValue) {
        SValue radioGroupValue = formValue.getValueByControlId(radioInputValue.getGroupId());
        // An empty or missing group leaves every button's checked state as it is, instead of
        // unchecking all of them.
        if (radioGroupValue != null && !radioGroupValue.isEmpty()) {
            // Matching is by exact text, so two buttons with the same text in one group would both
            // be checked.
            boolean isChecked = radioGroupValue.getTextValue().equals(radioInputValue.getTextValue());
            radioInputValue.setChecked(isChecked);
        }
    }

    /**
     * Update all radio inputs of the form
     * - group values are set from the checked buttons
     */
    public void updateGroupsValue() {
        updateGroupsValue(formValue);
    }

    /**
     * Update all radio inputs of the form
     * - group values are set from the checked buttons
     */
    public static void updateGroupsValue(SFormValue formValue) {
        List<SValue> controlValues = formValue.getValues();

        for (SValue controlValue : controlValues) {
            if (controlValue instanceof SRadioInputValue) {
                SRadioInputValue radioInputValue = (SRadioInputValue) controlValue;
                // If several buttons in a group are checked, the last one in the list order sets
                // the group value.
                if (radioInputValue.isChecked()) {
                    SValue radioGroupValue = formValue.getValueByControlId(radioInputValue.getGroupId());
                    if (radioGroupValue != null) {
                        radioGroupValue.setTextValue(radioInputValue.getTextValue());
                        radioGroupValue.setEmpty(radioInputValue.getTextValue().isEmpty());
                    }
                }
            }
        }
    }
}
