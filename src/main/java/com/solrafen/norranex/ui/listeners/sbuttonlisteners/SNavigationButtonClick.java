/*
 * Handles a navigation button. It resolves which control id to open from the button's referenced
 * control, then either refreshes inside the current form, pushes a new form after saving the
 * current one, or pushes a form directly. getControlIdToOpen and the two findControlParent
 * overloads walk the config's tab tree to find the control that owns the target, so a button
 * inside a list or multi-tab view opens its parent instead. Controls that need a subscription go
 * to a subscription prompt before any navigation happens.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNavigationButtonClick implements Executor {
    private Context context;
    private NavigationButton navigationButton;
    /**
     * May be null; in that case the in-place refresh and the save-before-push paths are skipped.
     */
    private FormView parentFormView;

    public SNavigationButtonClick(Context context, NavigationButton navigationButton, FormView parentFormView ) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    @Override
    public void execute() {
        final Config config = NorranexApplication.getConfig();
        final String referControlId = navigationButton.getReferControlId();
        String controlIdToOpen = getControlIdToOpen(referControlId);
        // The id is empty when the referenced control is missing from the config, and then nothing
        // happens.
        if (StringUtils.isEmpty(controlIdToOpen)) {
            return;
        }
        final Control controlById = config.getControlById(controlIdToOpen);
        if (controlById == null) {
            Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
            return;
        }

        if (Utils.needSubscription(controlById)) {
            NeedSubscriptionListener needSubscriptionListener = new NeedSubscriptionListener(controlById.getControlId());
            needSubscriptionListener.execute();
            return;
        }

        // An in-place refresh happens only when no parent was substituted and the target is either
        // a non-container or a MultiTabControl. The current form then navigates to the target only
        // if it is the target's direct parent, which is found by also searching pages and detail
        // views.
        boolean canRefreshPage = (controlIdToOpen.equals(referControlId) && !isContainer(controlById)) || (controlIdToOpen.equals(referControlId) && config.getControlById(referControlId) instanceof MultiTabControl);
        if (canRefreshPage) {
            String parentId = parentFormView != null ? findControlParent(parentFormView.getControl(), controlIdToOpen, true) : null;
            if (parentFormView != null && parentFormView.getControlId().equals(parentId)) {
                parentFormView.navigateToControl(controlIdToOpen);
            }
        } else if (!controlById.getPages().isEmpty() && parentFormView != null) {
            // For controls with pages, the push runs as the callback given to saveFormData, so the
            // current form's data is saved first.
            Executor executor = () -> {
                final SFormValue formValue = new SFormValue(controlIdToOpen);
                formValue.setDatasourceItem(DatasourceItem.createEmpty());
                NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NAVIGATION_BUTTON_CLICK);
            };
            parentFormView.saveFormData(executor, false);
        } else {
            // When the target has no pages, the form value is keyed to the navigation button's own
            // id, and the resolved control is stored on the button before the push.
            final SFormValue formValue = controlById.getPages().isEmpty() ? new SFormValue(navigationButton.getControlId()) : new SFormValue(controlIdToOpen);
            formValue.setDatasourceItem(DatasourceItem.createEmpty());
            navigationButton.setControl(controlById);
            NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NAVIGATION_BUTTON_CLICK);
        }
    }

    /**
     * A control counts as a container when it is not a FormInput and it has child controls, is
     * flagged as a container, or has at least one page.
     */
    private boolean isContainer(Control button) {
        final List<NorranexPage> pages = button.getPages();
        return !(button instanceof FormInput)
                && ((button.getControls() != null && !button.getControls().isEmpty())
                || button.isControlContainer()
                || (pages != null && !pages.isEmpty()));
    }

    /**
     * Depth-first search that returns the id of the control whose child list holds controlId, or
     * null. When findInFrom is set and root has no direct children, an AdvancedControl with a
     * detail view id is replaced by its detail view control, and the children of all of root's
     * pages are searched instead. It also returns null when a detail view id is missing from the
     * config.
     */
    private String findControlParent(Control root, String controlId, boolean findInFrom) {
        List<Control> controls = root.getControls();
        if ((controls == null || controls.isEmpty()) && findInFrom) {
            if (root instanceof AdvancedControl) {
                AdvancedControl advancedControl = (AdvancedControl) root;
                if (StringUtils.isNotEmpty(advancedControl.getDetailViewControlId())) {
                    String detailViewControlId = advancedControl.getDetailViewControlId();
                    Control detailViewControl = NorranexApplication.getConfig().getControlById(detailViewControlId);
                    if (detailViewControl == null) {
                        timber.log.Timber.e("Can not find controlId - " + detailViewControlId);
                        return null;
                    }
                    root = detailViewControl;
                }
            }
            List<NorranexPage> pages = root.getPages();
            if (pages != null && !pages.isEmpty()) {
                controls = new ArrayList<>();
                for (NorranexPage page : root.getPages()) {
                    controls.addAll(page.getControls());
                }
            }
        }
        if (controls != null && !controls.isEmpty()) {
            for (Control child : controls) {
                // The first match in list order wins, and a child is checked as a direct match
                // before the search recurses into it.
                if (child.getControlId().equals(controlId)) {
                    return root.getControlId();
                }
                String parent = findControlParent(child, controlId, findInFrom);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Returns referControlId unless the control is a MultiTabControl, an AdvancedControl, a PDF
     * form control or a full-screen browser button. For those, it returns the id of the control's
     * parent when one exists, searched without expanding pages. A MultiTabControl whose parent is
     * the current form keeps its own id, which lets execute refresh in place. An empty string
     * comes back when the control is missing from the config.
     */
    private String getControlIdToOpen(String referControlId) {
        final Control button = NorranexApplication.getConfig().getControlById(referControlId);
        if (button == null) {
            timber.log.Timber.e("Trying navigate to control with id " + referControlId + ". Control is not found in config");
            return "";
        }
        boolean needRefresh = button instanceof MultiTabControl;
        if (needRefresh) {
            String parent = findControlParent(referControlId, false);
            if (parentFormView != null && parentFormView.getControlId().equals(parent)) {
                return referControlId;
            }
        }

        final boolean controlHasPages = button instanceof AdvancedControl || PdfFormControl.isPdfFormControl(button) || isFullscreenBrowserButton(button) || needRefresh;
        if (controlHasPages) {
            String pageId = findControlParent(referControlId, false);
            //if nav button in list, change on parent control
            if (pageId != null) {
                return pageId;
            }
        }

        return referControlId;
    }

    private boolean isFullscreenBrowserButton(Control button) {
        return (button instanceof BrowserButton && ControlType.FULL_SCREEN.equals(button.getControlType()));
    }

    /**
     * Searches each top-level tab in order and returns the first parent found.
     */
    private String findControlParent(String controlId, boolean appendControlsFromPages) {
        for (Control child : NorranexApplication.getConfig().getTabs()) {
            String controlParent = findControlParent(child, controlId, appendControlsFromPages);
            if (controlParent != null) {
                return controlParent;
            }
        }
        return null;
    }

}
