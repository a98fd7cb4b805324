/*
 * Presents an existing form, looked up in the Config by id, as a full-screen form driven by an
 * AdvancedControl. Most getters pass straight through to that wrapped form. The actions,
 * constraints, frame type, sharing mode and after-submit behaviour come from this class instead,
 * and several settings return fixed values. getControl(Config) must run before any pass-through
 * getter, because it is the only place wrappedForm is assigned. The single FormAction is built
 * lazily from the advanced control and submission type, then cached and shared by getActions and
 * getDataSourceAction.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.AdvancedControlAction;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.SubmitConfirmationSettings;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdvancedControlCustomForm implements UniversalForm, DynamicControl {
    private FormAction formAction;
    /**
     * Resolved from formId in getControl. It stays null until then, so every pass-through getter
     * throws NullPointerException if called first.
     */
    private UniversalForm wrappedForm;
    /**
     * Skipped by serializers that honour transient. The constructor copies its constraints into a
     * separate field, so those survive even when this reference does not.
     */
    private transient AdvancedControl advancedControl;
    private String formId;
    /**
     * ADD selects add mode for the built action; any other value selects edit mode.
     */
    private DataSourceEnums.SubmissionType submissionType;
    /**
     * Taken from the advanced control, not from the wrapped form, so the wrapped form's own
     * constraints are never exposed here.
     */
    private List<Constraint> constraints;

    /**
     * Reads constraints from advancedControl at once, so it must not be null. The wrapped form is
     * not looked up here; that waits for getControl.
     */
    public AdvancedControlCustomForm(AdvancedControl advancedControl, String formId,  DataSourceEnums.SubmissionType submissionType) {
        this.advancedControl = advancedControl;
        this.formId = formId;
        this.submissionType = submissionType;
        constraints = advancedControl.getConstraints();
    }

    /**
     * Leaves every field null. getConstraints then returns null, and getControl looks up a null
     * id.
     */
    public AdvancedControlCustomForm() {
    }

    /**
     * Compares submissionType against ADD only, so EDIT, any other constant or null all yield
     * SFormValue.MODE_EDIT.
     */
    private void initDataSourceAction() {
        formAction = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ?
                SFormValue.MODE_ADD : SFormValue.MODE_EDIT);
    }

    @Override
    public NorranexFrame getFrame() {
        return wrappedForm.getFrame();
    }

    @Override
    public String getImageUrl() {
        return wrappedForm.getImageUrl();
    }

    @Override
    public String getTitle() {
        return wrappedForm.getTitle();
    }

    @Override
    public String getControlId() {
        return wrappedForm.getControlId();
    }

    @Override
    public String getCustomFontName() {
        return wrappedForm.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return wrappedForm.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return wrappedForm.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return wrappedForm.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType() {
        return wrappedForm.getControlType();
    }

    @Override
    public List<Control> getControls() {
        return wrappedForm.getControls();
    }

    @Override
    public AdSettings getAdSettings() {
        return wrappedForm.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return wrappedForm.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return wrappedForm.getLabel();
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        return wrappedForm.getControlView();
    }

    @Override
    public Formula getEnablingFormula() {
        return wrappedForm.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return wrappedForm.getViewingFormula();
    }

    @Override
    public String getTableInputId() {
        return wrappedForm.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled() {
        return wrappedForm.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return wrappedForm.isAutoMoveIfHidden();
    }

    @Override
    public boolean isControlContainer() {
        return wrappedForm.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        return wrappedForm.getWrappedControl();
    }

    @Override
    public String getLinkedControlId() {
        return wrappedForm.getLinkedControlId();
    }

    @Override
    public ButtonTheme getTheme() {
        return wrappedForm.getTheme();
    }

    @Override
    public Control getControlByControlId(String controlId) {
        return wrappedForm.getControlByControlId(controlId);
    }

    /**
     * Returns the list captured at construction. Changes made later through
     * advancedControl.getConstraints() show here only if that call returned a shared list.
     */
    @Override
    public List<Constraint> getConstraints() {
        return constraints;
    }

    @Override
    public List<NorranexPage> getPages() {
        return wrappedForm.getPages();
    }

    @Override
    public List<FormAction> getActions() {
        // Lazy build shared with getDataSourceAction, so both hand out the same cached FormAction
        // after the first call.
        if (formAction == null) {
            initDataSourceAction();
        }
        // singletonList is immutable, so callers cannot add or remove actions. This matches
        // setActions, which refuses changes.
        return Collections.singletonList(formAction);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (formAction == null) {
            initDataSourceAction();
        }
        return formAction;
    }

    @Override
    @Deprecated
    public void setActions(List<FormAction> actions) {
        // The action list is derived from the advanced control, so replacing it is rejected
        // outright rather than ignored.
        throw new UnsupportedOperationException("Can't rewrite actions in wrapper");
    }

    @Override
    public boolean isPercent() {
        return wrappedForm.isPercent();
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return wrappedForm.isSubmitButtonOnEachPage();
    }

    /**
     * Fixed regardless of the wrapped form's frame type. setFrameType below is a no-op, so this
     * value cannot change.
     */
    @Override
    public FrameType getFrameType() {
        return FrameType.FULLSCREEN_VIEW;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        // Sharing is always off for the wrapper, consistent with isEnableFormReportSharing
        // returning false.
        return FormReportSharingMode.NONE;
    }

    @Override
    public boolean isShowSubmitButton() {
        return wrappedForm.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return wrappedForm.isShowClearButton();
    }

    @Override
    public boolean isShowResetButton() {
        return wrappedForm.isShowResetButton();
    }

    /**
     * Deliberately ignored so getFrameType keeps returning FULLSCREEN_VIEW.
     */
    @Override
    public void setFrameType(FrameType frameType) {
        // do nothing
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        // After a submit the wrapper always closes, whatever the wrapped form is set to do.
        return ActionAfterSubmit.CLOSE;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return wrappedForm.getSuccessfulSubmitMessage();
    }

    @Override
    public String getSubmitStartedMessage() {
        return wrappedForm.getSubmitStartedMessage();
    }

    @Override
    public String getSubmitButtonLabel() {
        return wrappedForm.getSubmitButtonLabel();
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        return wrappedForm.getConnectedDatasources();
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return wrappedForm.getFreeSubmissionsLimit();
    }

    /**
     * Filter state is kept in the wrapped form, so filters set here are shared with every other
     * user of that same form instance.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {
        wrappedForm.setFilterValues(values, key);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        return wrappedForm.getFilterValues(key);
    }

    @Override
    public List<String> getFilterVariables() {
        return wrappedForm.getFilterVariables();
    }

    @Override
    public boolean isFilterReady(String key) {
        return wrappedForm.isFilterReady(key);
    }

    @Override
    public void clearFilterValues() {
        wrappedForm.clearFilterValues();
    }

    /**
     * Re-resolves the wrapped form on every call, replacing any earlier one. The cast throws
     * ClassCastException if the id names a control that is not a UniversalForm. It returns this,
     * not the looked-up form, so callers keep the wrapper's overrides.
     */
    @Override
    public Control getControl(Config config) {
        wrappedForm = (UniversalForm) config.getControlById(formId);
        return this;
    }

    @Override
    public boolean isViewAsPdf() {
        return wrappedForm.isViewAsPdf();
    }

    @Override
    public String getPdfTemplate() {
        return wrappedForm.getPdfTemplate();
    }

    /**
     * From here down the values are fixed and never read from the wrapped form. Null is returned
     * for auto-fill, email action, popup settings, sort options and update filter, so callers must
     * handle null.
     */
    @Override
    public AutoFillSettings getAutoFillSettings() {
        return null;
    }

    /**
     * Empty string rather than null, as with getReportDialogText.
     */
    @Override
    public String getBooleanInputForChoiceId() {
        return "";
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public FormAction getEmailAction() {
        return null;
    }

    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return null;
    }

    @Override
    public String getReportDialogText() {
        return "";
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return null;
    }

    @Override
    public int getSubmitButtonType() {
        return 16;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    /**
     * All remaining feature flags report false for the wrapper, so calculator mode, invisible
     * mode, messages and format choice stay disabled.
     */
    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return false;
    }

    @Override
    public boolean isShowMessages() {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return false;
    }
}
