package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Gives the action of a tapped control view, from the control's type. The builder is given the
 * controls around the view, the value of the form (or list row) they belong to, the row's key, and
 * the view that holds them.
 */
public class SButtonActionFactory {

    private NewNorranexRequestor requestor;
    private View parentView;
    private List<Control> buttons = Collections.emptyList();
    private SFormValue formValue;
    private String key;

    public SButtonActionFactory setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Null when the view's control has no action.
     */
    public Executor getListener(SView view) {
        Control control = findControl(view.getControlId());
        if (control == null) {
            Timber.e("Control %s of the tapped view is not found", view.getControlId());
            return null;
        }
        if (Utils.needSubscription(control)) {
            return new NeedSubscriptionListener(control.getControlId());
        }
        if (control instanceof NavigationButton) {
            FormView parentFormView = parentView instanceof FormView ? (FormView) parentView : null;
            return new SNavigationButtonClick(parentView.getContext(), (NavigationButton) control, parentFormView);
        }
        if (opensForm(control)) {
            return new SFormButtonClick(control, formValue, key, parentView);
        }
        Timber.w("No action for control %s (%s)", control.getControlId(), control.getClass().getSimpleName());
        return null;
    }

    /**
     * A form, a button that wraps a control or has pages of its own, and a control shown on a
     * screen of its own all open as a new form.
     */
    private boolean opensForm(Control control) {
        return control instanceof UniversalForm
                || control.isControlContainer()
                || (control.getPages() != null && !control.getPages().isEmpty())
                || ControlType.FULL_SCREEN.equals(control.getControlType());
    }

    private Control findControl(String controlId) {
        if (buttons != null) {
            for (Control button : buttons) {
                if (button.getControlId().equals(controlId)) {
                    return button;
                }
            }
        }
        return NorranexApplication.getConfig().getControlById(controlId);
    }
}
