/*
 * Holds the settings of a form-style button: submit and page options, the list of form actions,
 * and two filter sources. The two sources are the server search conditions used for update actions
 * and the filter options inside the auto-fill settings. Most members are plain getters and setters
 * for the UniversalForm and AvailableForSubscribers interfaces. The filter methods treat the two
 * sources as one: values are written to both, read back merged, and readiness needs both to be
 * ready. Both constructors and setActions keep the action list non-null, and actions are looked up
 * by type or by data source.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.FormActionParser;
import com.solrafen.norranex.config.SubmitConfirmationSettings;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniversalFormControl extends NorranexButton implements AvailableForSubscribers, UniversalForm {
	/**
	 * Serialized under the key showSubmitButtonOnEachPage; the no-arg constructor leaves it false,
	 * while the copying constructor sets it to true.
	 */
	@SerializedName("showSubmitButtonOnEachPage") private boolean isSubmitButtonOnEachPage; // show submit button on every page
	private boolean isCalculator;
	private FrameType frameType = FrameType.BUTTON_VIEW;
	private boolean availableForSubscribers; // subscription settings
	private Integer freeSubmissionsLimit; // limit of free submits
	@SerializedName("actions")
	private List<FormAction> actions;
	@SerializedName("listSearchOptions")
	private ServerSearchConditions updateActionServerFilter = new ServerSearchConditions();
	@SerializedName("listSortOptions")
	private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();
	@SerializedName("showPercentComplete")
	private boolean isPercent;
	private boolean showMessages;
	private boolean useInvisibleFormMode;
	private boolean autoListOperation;
	private boolean enableFormReportSharing = false;
	@SerializedName("formReportSharingMode")
	private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;
	/**
	 * The empty-string defaults here and below keep these getters from returning null unless a
	 * setter is given null.
	 */
	private String reportDialogText = "";
	private String booleanInputForChoiceId = "";
	private boolean allowUserChooseFormat = false;
	/**
	 * Mapped to autoFillOptions and null by default, so every filter method checks it for null
	 * before reaching its filter options.
	 */
	@SerializedName("autoFillOptions") private AutoFillSettings autoFillSettings;
	private boolean showSubmitButton; // submit button visibility
	private boolean showClearButton; // clear button visibility
	private boolean showResetButton; // reset button visibility
	@SerializedName("actionAfterSubmit")
	private ActionAfterSubmit actionAfterSubmit; // action after data sent to server
	private String successfulSubmitMessage = ""; // popup message in case of successful submit
	private String submitStartedMessage = ""; // popup message in case of submit started
	private String submitButtonLabel = ""; // button title
	private SubmitConfirmationSettings popupSettings; // dialog confirmation settings
	private String pdfTemplate;
	private boolean viewAsPdf;

	/**
	 * Starts with an empty action list so the lookups and setActions never iterate null.
	 */
	public UniversalFormControl() {
		actions = new ArrayList<FormAction>();
	}

	/**
	 * Copies the shared button settings through the parent constructor, then turns on the submit
	 * button for every page.
	 */
	public UniversalFormControl(final NorranexButton source) {
		super(source);
		this.isSubmitButtonOnEachPage = true;
		actions = new ArrayList<FormAction>();
	}

	@Override
	public List<FormAction> getActions() {
		return actions;
	}

	@Override
	public FormAction getDataSourceAction() {
		// Returns the first action whose type is submitByDatasource, or null when none matches;
		// calling equals on the literal means a null action type just fails to match.
		for (final FormAction action : actions) {
			if ("submitByDatasource".equals(action.getActionType())) {
				return action;
			}
		}
		return null;
	}

	@Override
	public FormAction getEmailAction() {
		// Uses the same first-match search as getDataSourceAction, but for the email action type.
		for (final FormAction action : actions) {
			if ("email".equals(action.getActionType())) {
				return action;
			}
		}
		return null;
	}

	@Override
	public void setActions(List<FormAction> actions) {
		// Builds a new list with the incoming actions first and the held ones after, then passes
		// it to FormActionParser.removeDoubleAction before storing it, so the caller's list itself
		// is never kept. For example, passing [A] while [B] is held gives [A, B] before that call.
		ArrayList<FormAction> newActions = new ArrayList<FormAction>();
		newActions.addAll(actions);
		newActions.addAll(this.actions);
		FormActionParser.removeDoubleAction(newActions);
		this.actions = newActions;
	}

	@Override
	public ServerSearchConditions getUpdateActionServerFilter() {
		return updateActionServerFilter;
	}

	@Override
	public boolean isShowMessages() {
		return showMessages;
	}

	public void setShowMessages(final boolean showMessages) {
		this.showMessages = showMessages;
	}

	@Override
	public boolean isUseInvisibleFormMode() {
		return useInvisibleFormMode;
	}

	public void setUseInvisibleFormMode(final boolean useInvisibleFormMode) {
		this.useInvisibleFormMode = useInvisibleFormMode;
	}

	public boolean isAutoListOperation() {
		return autoListOperation;
	}

	public void setAutoListOperation(final boolean autoListOperation) {
		this.autoListOperation = autoListOperation;
	}

	@Override
	public boolean isPercent() {
		return isPercent;
	}

	public void setPercent(final boolean percent) {
		this.isPercent = percent;
	}

	@Override
	public boolean isSubmitButtonOnEachPage() {
		return isSubmitButtonOnEachPage;
	}

	public void setSubmitButtonOnEachPage(final boolean showSubmitButtonOnEachPage) {
		this.isSubmitButtonOnEachPage = showSubmitButtonOnEachPage;
	}

	@Override
	public boolean isCalculator() {
		return isCalculator;
	}

	public void setCalculator(final boolean isCalculator) {
		this.isCalculator = isCalculator;
	}

	@Override
	public FrameType getFrameType() {
		return frameType;
	}

	@Override
	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	@Override
	public List<SortOption> getServerSortOptions() {
		// Returns the list held inside the sort conditions object rather than a new one.
		return updateActionServerSort.serverSortOptions;
	}

	/**
	 * Replaces the whole sort conditions object, not just its option list.
	 */
	public void setServerSortOptions(final ParsingUtils.ServerSortConditions serverSortOptions) {
		this.updateActionServerSort = serverSortOptions;
	}

	/**
	 * Replaces the server filter; the filter methods below accept null here and then work with the
	 * auto-fill filter alone.
	 */
	public void setServerSearchCondition(final ServerSearchConditions serverSearchConditionList) {
		this.updateActionServerFilter = serverSearchConditionList;
	}

	@Override
	public boolean isEnableFormReportSharing() {
		return enableFormReportSharing;
	}

	public void setEnableFormReportSharing(final boolean enableSendFormReportPopup) {
		this.enableFormReportSharing = enableSendFormReportPopup;
	}

	@Override
	public FormReportSharingMode getFormReportSharingMode() {
		return formReportSharingMode;
	}

	public void setFormReportSharingMode(final FormReportSharingMode formReportSendOption) {
		this.formReportSharingMode = formReportSendOption;
	}

	@Override
	public String getReportDialogText() {
		return reportDialogText;
	}

	public void setReportDialogText(final String sendReportPopupText) {
		this.reportDialogText = sendReportPopupText;
	}

	@Override
	public String getBooleanInputForChoiceId() {
		return booleanInputForChoiceId;
	}

	public void setBooleanInputForChoiceId(final String booleanInputForChoiceControlId) {
		this.booleanInputForChoiceId = booleanInputForChoiceControlId;
	}

	@Override
	public boolean isAllowUserChooseFormat() {
		return allowUserChooseFormat;
	}

	public void setAllowUserChooseFormat(final boolean allowUserChooseFormat) {
		this.allowUserChooseFormat = allowUserChooseFormat;
	}

	@Override
	public AutoFillSettings getAutoFillSettings() {
		return autoFillSettings;
	}

	public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
		this.autoFillSettings = autoFillSettings;
	}

	@Override
	public boolean isShowSubmitButton() {
		return showSubmitButton;
	}

	public void setShowSubmitButton(boolean showSubmitButton) {
		this.showSubmitButton = showSubmitButton;
	}

	@Override
	public boolean isShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	@Override
	public boolean isShowResetButton() {
		return showResetButton;
	}

	public void setShowResetButton(boolean showResetButton) {
		this.showResetButton = showResetButton;
	}

	@Override
	public ActionAfterSubmit getActionAfterSubmit() {
		return actionAfterSubmit;
	}

	public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
		this.actionAfterSubmit = actionAfterSubmit;
	}


	@Override
	public void setFilterValues(final HashMap<String, SValue> filterValues, String filterSettingsId) {
		// Writes the same values under the same settings id into both filter sources, skipping any
		// source that is absent.
		if (updateActionServerFilter != null) {
			updateActionServerFilter.setSearchFilterValues(filterValues, filterSettingsId);
		}
		if (autoFillSettings != null) {
			autoFillSettings.getFilterOptions().setSearchFilterValues(filterValues, filterSettingsId);
		}
	}

	@Override
	public HashMap<String, SValue> getFilterValues(String filterSettingsId) {
		// Returns null only when neither source has values for this id. Otherwise it merges both,
		// auto-fill first, so on a shared key the server filter's value wins: auto-fill {a:1, b:2}
		// with server {b:3} gives {a:1, b:3}.
		if (autoFillSettings == null || autoFillSettings.getFilterOptions().getSearchFilterValues(filterSettingsId) == null) {
			if (updateActionServerFilter == null || updateActionServerFilter.getSearchFilterValues(filterSettingsId) == null) {
				return null;
			}
		}
		HashMap<String, SValue> filterValues = new HashMap<>();
		if (autoFillSettings != null) {
			HashMap<String, SValue> autoFillValues = autoFillSettings.getFilterOptions().getSearchFilterValues(filterSettingsId);
			if (autoFillValues != null) {
				filterValues.putAll(autoFillValues);
			}
		}
		if (updateActionServerFilter != null) {
			HashMap<String, SValue> serverValues = updateActionServerFilter.getSearchFilterValues(filterSettingsId);
			if (serverValues != null) {
				filterValues.putAll(serverValues);
			}
		}
		return filterValues;
	}

	@Override
	public List<String> getFilterVariables() {
		// Server filter variables come first, then auto-fill ones; the list is not deduplicated,
		// so a variable used by both sources appears twice.
		List<String> variables = new ArrayList<>();
		if (updateActionServerFilter != null) {
			variables.addAll(updateActionServerFilter.getVariables());
		}
		if (autoFillSettings != null) {
			variables.addAll(autoFillSettings.getFilterOptions().getVariables());
		}
		return variables;
	}

	@Override
	public boolean isFilterReady(String filterSettingsId) {
		// A missing source counts as ready, so with neither source set this returns true;
		// otherwise each present source must report ready for this id.
		return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady(filterSettingsId))
				&& (getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady(filterSettingsId));
	}

	@Override
	public void clearFilterValues() {
		// Each source is cleared only when its no-argument getSearchFilterValues returns non-null.
		if (updateActionServerFilter != null) {
			if (updateActionServerFilter.getSearchFilterValues() != null) {
				updateActionServerFilter.clearValues();
			}
		}
		if (autoFillSettings != null) {
			if (autoFillSettings.getFilterOptions().getSearchFilterValues() != null) {
				autoFillSettings.getFilterOptions().clearValues();
			}
		}
	}

	@Override
	public String getSuccessfulSubmitMessage() {
		return successfulSubmitMessage;
	}

	public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
		this.successfulSubmitMessage = successfulSubmitMessage;
	}

	@Override
	public String getSubmitStartedMessage() {
		return submitStartedMessage;
	}

	public void setSubmitStartedMessage(String submitStartedMessage) {
		this.submitStartedMessage = submitStartedMessage;
	}

	@Override
	public String getSubmitButtonLabel() {
		return submitButtonLabel;
	}

	public void setSubmitButtonLabel(String submitButtonLabel) {
		this.submitButtonLabel = submitButtonLabel;
	}

	@Override
	public Collection<Integer> getConnectedDatasources() {
		// Collects the ids of data sources that data source actions update, skipping null entries.
		// The set collapses repeats, so two update actions on source 5 yield {5}.
		List<FormAction> actions = getActions();
		Set<Integer> dsIds = new HashSet<Integer>();
		for (FormAction action : actions) {
			if (action!=null) {
				if (action.isDataSourceAction() && action.getSubmissionType()== DataSourceEnums.SubmissionType.UPDATE) {
					dsIds.add(action.getDataSourceId());
				}
			}
		}
		return dsIds;
	}

	@Override
	public SubmitConfirmationSettings getPopupSettings() {
		return popupSettings;
	}

	@Override
	public Integer getFreeSubmissionsLimit() {
		return freeSubmissionsLimit;
	}

	public void setPopupSettings(final SubmitConfirmationSettings popupSettings) {
		this.popupSettings = popupSettings;
	}

	public void setPdfTemplate(final String pdfTemplate) {
		this.pdfTemplate = pdfTemplate;
	}

	public void setViewAsPdf(final boolean viewAsPdf) {
		this.viewAsPdf = viewAsPdf;
	}

	@Override
	public boolean isViewAsPdf() {
		return viewAsPdf;
	}

	@Override
	public String getPdfTemplate() {
		return pdfTemplate;
	}

	@Override
	public int getSubmitButtonType() {
		return 16;
	}

	@Override
	public int getControlViewType() {
		return 0;
	}

	/**
	 * Stored in availableForSubscribers, which is the value isAvailableForSubscribersOnly returns.
	 */
	public void setAvailableForSubscribersOnly(boolean availableForSubscribersOnly) {
		this.availableForSubscribers = availableForSubscribersOnly;
	}

	@Override
	public boolean isAvailableForSubscribersOnly() {
		return availableForSubscribers;
	}

	/**
	 * Null is accepted because the field is an Integer; no range check is made here.
	 */
	public void setFreeSubmissionsLimit(Integer freeSubmissionsLimit) {
		this.freeSubmissionsLimit = freeSubmissionsLimit;
	}
}
