/*
 * Checks a form's inputs against the values in an SFormValue and, on failure, finds which page of
 * the form holds the failing control. validateForm goes through the inputs in list order,
 * validateInput applies the required check before the input's own rules, and findPage searches the
 * form's pages, descending into nested containers. Only the first failure is reported.
 */
package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

/**
 * Checks a form's inputs in order: a required input needs a value, and every input's value must
 * keep its rules. The first input that fails gives the result, with its control and page.
 */
public class FormValidator {

    public ValidationResult validateForm(List<FormInput> inputs, SFormValue formValue) {
        for (FormInput input : inputs) {
            // A null value is still checked, so a required input with no value fails the empty
            // rule.
            SValue value = formValue.getValueByControlId(input.getControlId(), true);
            // Hidden inputs are not checked.
            if (value != null && !value.isVisible()) {
                continue;
            }
            ValidationResult result = validateInput(input, value);
            if (result.getStatus() != 0) {
                // Only failing results get the control id and page, so the shared OK instance is
                // never changed.
                result.setControlId(input.getControlId());
                result.setPage(findPage(formValue.getControlId(), input.getControlId()));
                return result;
            }
        }
        return ValidationResult.OK;
    }

    private ValidationResult validateInput(FormInput input, SValue value) {
        if (input.isRequired()) {
            // The required check runs first, so a blank required input reports the required
            // message; the format rules would let a blank value pass anyway.
            ValidationResult result = ValidationsFactory.empty().validate(value);
            if (result.getStatus() != 0) {
                return result;
            }
        }
        for (Validation validation : input.getValidations()) {
            ValidationResult result = validation.validate(value);
            if (result.getStatus() != 0) {
                return result;
            }
        }
        return ValidationResult.OK;
    }

    /**
     * The number of the form's page that shows the control, directly or inside a container; 0 when
     * it is not found.
     */
    private int findPage(String formControlId, String controlId) {
        // The form's layout is looked up in the app config by the form value's own control id.
        Control form = NorranexApplication.getConfig().getControlById(formControlId);
        if (form == null || form.getPages() == null) {
            return 0;
        }
        List<NorranexPage> pages = form.getPages();
        for (int i = 0; i < pages.size(); i++) {
            if (contains(pages.get(i).getControls(), controlId)) {
                // Returns the index, counted from 0: a control on the third page gives 2. The
                // first page and a control that is not found both give 0.
                return i;
            }
        }
        return 0;
    }

    private boolean contains(List<Control> controls, String controlId) {
        if (controls == null) {
            return false;
        }
        for (Control control : controls) {
            // controlId is the receiver of equals, so controls without an id simply do not match.
            if (controlId.equals(control.getControlId())) {
                return true;
            }
            // A control with its own pages is searched depth first, and a match at any depth
            // returns the top-level page index of the container that holds it.
            if (control.getPages() != null) {
                for (NorranexPage page : control.getPages()) {
                    if (contains(page.getControls(), controlId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
