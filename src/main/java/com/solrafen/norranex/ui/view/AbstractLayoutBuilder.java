/*
 * Shared helpers for layout builders: deciding which controls get no visible view, wiring views to
 * the label views their config links them to, and checking whether the current user's type may see
 * a button. Each helper reads the global configuration or user info from NorranexApplication at
 * call time.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.interfaces.HasLinkedLabel;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLayoutBuilder implements LayoutBuilder {

    /**
     * A RadioGroup is always invisible; a TableSelectionControl is invisible only when its control
     * type is INVISIBLE; every other control is visible.
     */
    public boolean isInvisibleControl(final Control control) {
        boolean isInvisible = control instanceof RadioGroup;
        if (control instanceof TableSelectionControl && control.getControlType() == ControlType.INVISIBLE)  {
            isInvisible = true;
        }
        return isInvisible;
    }

    protected void linkViews(Map<String, SView> views) {
        for(SView view: views.values()) {
            // The configuration must hold a control for every view's id, because the lookup result
            // is dereferenced directly.
            String linkedId = NorranexApplication.getConfig().getControlById(view.getControlId()).getLinkedControlId();
            if (view instanceof HasLinkedLabel && StringUtils.isNotBlank(linkedId)) {
                HasLinkedLabel child = ((HasLinkedLabel)view);
                SView parent = views.get(linkedId);
                // The parent's own control id must also equal linkedId, so a map key that differs
                // from the view's control id does not produce a link.
                if (parent != null && linkedId.equals(parent.getControlId())) {
                    child.setLinkedLabel(parent);
                }
            }
        }
    }

    protected static boolean checkButtonOnAllowed(Control norranexButton) {
        // With no user info, the type "anonymous" is checked against the button's settings.
        String usertype = NorranexApplication.getInstance().getUserInfo() != null ? NorranexApplication.getInstance().getUserInfo().getUserType() : "anonymous";
        UserTypeSettings settings = norranexButton.getAllowedUserTypes();
        // A button with no user-type settings is allowed for every user type.
        return settings == null || settings.isTypeAllowed(usertype);
    }

}
