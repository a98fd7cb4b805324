/*
 * Builds a form control from a JSON control object and the button that opens it. The control type
 * string, with any trailing "Tab" or "Button" removed, chooses the form subclass, and unknown
 * types fall back to a plain UniversalFormControl. Settings are read from two objects: ctrlObj,
 * and formViewObj, which is the nested "formView" object if there is one and otherwise ctrlObj
 * itself. Steps run in a fixed order. Flags and common parameters come first, then the pages, then
 * the title, then the action list. The action list is the form's existing actions plus the
 * configured ones, with a type-specific submit action placed first. Data-source matching, the
 * extra settings and the sort and filter options run after that. The button's title may also be
 * changed.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.FormActionParser;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.config.SubmitConfirmationSettings;
import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class FormParser {

    public static UniversalFormControl parse(String controlType, JsonObject ctrlObj, NorranexButton button, Gson gson, Config config) {
        UniversalFormControl form;
        JsonObject formViewObj = ctrlObj;
        // The suffixes are removed in this order: first "Tab", then "Button". For example,
        // "LoginFormTab" becomes "LoginForm", "PaymentFormButton" becomes "PaymentForm" and
        // "XButtonTab" becomes "X". However, "XTabButton" becomes "XTab", because "Tab" was not at
        // the end when the first pass ran.
        controlType = controlType.replaceAll("(Tab$)", "");
        controlType = controlType.replaceAll("(Button)$", "");
        switch (controlType) {
            case "UniversalForm":
                form = new UniversalFormControl(button);
                break;
            case "LoginForm":
                form = new LoginControl(button);
                break;
            case "SignupForm":
                form = new SignUpControl(button);
                break;
            case "PaymentForm":
                // Only the payment and PDF forms receive the raw control object in their
                // constructors.
                form = new PaymentControl(button, ctrlObj);
                break;
            case "PDForm":
                form = new PdfFormControl(button, ctrlObj);
                break;
            default:
                form = new UniversalFormControl(button);
        }

        if (ctrlObj.has("availableForSubscribersOnly")) {
            // The value is read as a number, and only 1 means true. Any other number means false.
            int available = ctrlObj.get("availableForSubscribersOnly").getAsInt();
            form.setAvailableForSubscribersOnly(available == 1);
        }
        if(ctrlObj.has("freeFormSubmits")){
            form.setFreeSubmissionsLimit(ctrlObj.get("freeFormSubmits").getAsInt());
        }

        // The PDF template and view-as-PDF settings are applied to every form type, not just PDF
        // forms.
        parsePdfFormSettingsForUniversalForm(ctrlObj, form);

        if (form instanceof PdfFormControl) {
            PdfFormControl pdfForm = (PdfFormControl) form;
            // "pdfFormTemplate" is required for PDF forms. When "helpMode" is present,
            // "helpMessageUrl" must be present too, or get returns null and the call throws.
            pdfForm.setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
            if (ctrlObj.has("helpMode")) {
                pdfForm.setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
                pdfForm.setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
            }
        }
        if (ctrlObj.has("autoListOperation")) {
            form.setAutoListOperation(ctrlObj.get("autoListOperation").getAsBoolean());
        }

        if (ctrlObj.has("formView")) {
            formViewObj = ctrlObj.getAsJsonObject("formView");
        }
        if (form instanceof LoginControl) {
            LoginControl logControl = (LoginControl) form;
            // If "isDefaultForm" is absent, the form is not the default. Only the value 1 makes it
            // the default.
            logControl.setDefaultForm(ctrlObj.get("isDefaultForm") != null && ctrlObj.get("isDefaultForm").getAsInt() == 1);
            // Only the "Custom" mode is applied. For any other mode, or when the key is absent,
            // the login mode keeps the value the control already had.
            if(formViewObj.has("mode") && ("Custom".equals(formViewObj.get("mode").getAsString()))){
                logControl.setLoginMode("Custom");
                if(formViewObj.has("operationName")){
                    logControl.setOperationName(formViewObj.get("operationName").getAsString());
                }
                if(formViewObj.has("consumerId")){
                    logControl.setConsumerId(formViewObj.get("consumerId").getAsString());
                }
            }
        }
        parseCommonFormParameters(form, ctrlObj, formViewObj);
        PagesParser.parse(form, formViewObj, gson, config);

        // A title set in formView overrides the button's title as well, so that the button and the
        // form show the same text. Otherwise the form copies the button's title.
        if (formViewObj.has("initNavigationBarTitle")) {
            String formTitle = formViewObj.get("initNavigationBarTitle").getAsString();
            button.setTitle(formTitle);
            form.setTitle(formTitle);
        } else {
            form.setTitle(button.getTitle());
        }

        List<FormAction> parsedActions = parseSubmitActions(formViewObj);
        // The built-in submit action is inserted at index 0, so it runs before the configured
        // actions. For example, a LoginForm with configured actions [A, B] ends up with
        // [submitLogin, A, B]. UniversalForm and the unknown fallback types get no built-in
        // action.
        switch (controlType) {
            case "UniversalForm":
                break;
            case "LoginForm":
                parsedActions.add(0, new FormAction("submitLogin"));
                break;
            case "SignupForm":
                parsedActions.add(0, new FormAction("submitSignUp"));
                break;
            case "PaymentForm":
                parsedActions.add(0, new FormAction("submitPayment"));
                break;
            case "PDForm":
                parsedActions.add(0, new FormAction("submitPdfForm"));
                break;
        }
        // The parsed actions are added after any actions the form already held.
        List<FormAction> actions = form.getActions();
        actions.addAll(parsedActions);
        form.setActions(actions);

        if (form instanceof PdfFormControl) {
            PdfFormControl pdfForm = (PdfFormControl) form;
            pdfForm.matchDataSourceTypes(config);
        }

        // Only UniversalForm and PDForm, after suffix stripping, read the frame type, report
        // sharing and auto-fill settings. Other types keep their defaults.
        if (controlType.equals("UniversalForm") || controlType.equals("PDForm")) {
            parseFormFrameType(form, ctrlObj);
            parseShareReportSettings(form, ctrlObj);
            parseAutoFillSettings(form, ctrlObj, config);
        }

        // The data-source action is looked up after the action list has been set.
        FormAction dataSourceAction = form.getDataSourceAction();
        if (dataSourceAction != null) {
            parseDatasourceSubmitSortAndFilter(form, ctrlObj, dataSourceAction, config);
        }

        // When the key is absent, invisible mode is set to false explicitly instead of keeping the
        // constructor's value.
        if (ctrlObj.get("useInvisibleFormMode") != null) {
            boolean invisibleMode = ctrlObj.get("useInvisibleFormMode").getAsInt() == 1;
            form.setUseInvisibleFormMode(invisibleMode);
        } else {
            form.setUseInvisibleFormMode(false);
        }
        if (ctrlObj.has("confirmSubmitPopup")) {
            // Gson maps the popup object onto SubmitConfirmationSettings by matching field names.
            SubmitConfirmationSettings previewPopupSettings = gson.fromJson(ctrlObj.get("confirmSubmitPopup").getAsJsonObject(), SubmitConfirmationSettings.class);
            form.setPopupSettings(previewPopupSettings);
        }
        return form;
    }

    private static void parsePdfFormSettingsForUniversalForm(JsonObject ctrlObj, UniversalFormControl form) {
        JsonElement pdfTemplate = ctrlObj.get("pdfTemplate");
        if (pdfTemplate != null) {
            form.setPdfTemplate(pdfTemplate.getAsString());
        }

        JsonElement viewAsPdf = ctrlObj.get("viewAsPdf");
        if (viewAsPdf != null) {
            // The comparison is against the string "true". Gson returns "true" from getAsString
            // for both the JSON boolean true and the string "true".
            form.setViewAsPdf("true".equals(viewAsPdf.getAsString()));
        }
    }

    /**
     * parse some common params
     */
    private static void parseCommonFormParameters(UniversalFormControl form, JsonObject ctrlObj, JsonObject formViewObj) {
        JsonElement showMessagesElement = ctrlObj.get("showMessages");
        // An absent flag becomes false. The two formView flags below are different: they are left
        // untouched when absent.
        form.setShowMessages(showMessagesElement != null && showMessagesElement.getAsInt() == 1);

        JsonElement actionAfterSubmitElem = ctrlObj.get("actionAfterSubmit");
        if (actionAfterSubmitElem != null) {
            form.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.fromValue(actionAfterSubmitElem.getAsString()));
        }

        JsonElement showSubmit = ctrlObj.get("showSubmitButton");
        form.setShowSubmitButton(showSubmit != null && showSubmit.getAsInt() == 1);

        JsonElement showClear = ctrlObj.get("showClearButton");
        form.setShowClearButton(showClear != null && showClear.getAsInt() == 1);

        JsonElement showReset = ctrlObj.get("showResetButton");
        form.setShowResetButton(showReset != null && showReset.getAsInt() == 1);
        // These two flags are read from formViewObj, not from ctrlObj.
        if (formViewObj.get("showPercentComplete") != null) {
            form.setPercent(formViewObj.get("showPercentComplete").getAsInt() == 1);
        }
        if (formViewObj.get("showSubmitButtonOnEachPage") != null) {
            form.setSubmitButtonOnEachPage(formViewObj.get("showSubmitButtonOnEachPage").getAsInt() == 1);
        }
        if (ctrlObj.has("successfulSubmitMessage")) {
            form.setSuccessfulSubmitMessage(ctrlObj.get("successfulSubmitMessage").getAsString());
        }
        if (ctrlObj.has("submitStartedMessage")) {
            form.setSubmitStartedMessage(ctrlObj.get("submitStartedMessage").getAsString());
        }
        if (ctrlObj.has("submitButtonLabel")) {
            form.setSubmitButtonLabel(ctrlObj.get("submitButtonLabel").getAsString());
        }
    }

    private static List<FormAction> parseSubmitActions(JsonObject viewObj) {
        List<FormAction> res = new ArrayList<FormAction>();
        // Without "actions", the method returns an empty but mutable list, which lets the caller
        // insert the built-in action at index 0.
        if (!viewObj.has("actions")) {
            return res;
        }
        JsonArray actionsArr = viewObj.get("actions").getAsJsonArray();

        for (int i = 0; i < actionsArr.size(); i++) {
            JsonObject actionElement = actionsArr.get(i).getAsJsonObject();
            res.add(FormActionParser.getFromJsonObject(actionElement));
        }
        return res;
    }

    private static void parseFormFrameType(UniversalFormControl form, JsonObject ctrlObj) {
        if (ctrlObj.has("frameType")) {
            String value = ctrlObj.get("frameType").getAsString();

            if ("framedView".equals(value)) {
                form.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
            } else if ("buttonView".equals(value)) {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            } else if ("Full Screen View".equals(value)) {
                form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
            } else {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            }

        }
    }

    private static void parseShareReportSettings(UniversalFormControl form, JsonObject ctrlObj) {
        if (ctrlObj.has("allowUserChooseFormat")) {
            String allow = ctrlObj.get("allowUserChooseFormat").getAsString();
            // The flag counts as on only when its string form equals "1".
            form.setAllowUserChooseFormat("1".equals(allow));
        }
        if (ctrlObj.has("enableFormReportSharing")) {
            String enableForm = ctrlObj.get("enableFormReportSharing").getAsString();
            boolean enable = "1".equals(enableForm);
            form.setEnableFormReportSharing(enable);
            if (enable) {
                // When sharing is enabled, "formReportSharingMode" is required. The BY_USER_CHOICE
                // and BY_INPUT_CHOICE modes each require one more key.
                UniversalForm.FormReportSharingMode formReportSharingMode = UniversalForm.FormReportSharingMode.fromValue(ctrlObj.get("formReportSharingMode").getAsString());
                form.setFormReportSharingMode(formReportSharingMode);
                if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
                    form.setReportDialogText(ctrlObj.get("reportDialogText").getAsString());
                } else if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                    form.setBooleanInputForChoiceId(ctrlObj.get("booleanInputForChoice").getAsString());
                }
            }
        }
    }

    private static void parseAutoFillSettings(UniversalFormControl form, JsonObject ctrlObj, Config config) {
        // A new settings object is set on the form in every case, so the form never keeps earlier
        // auto-fill settings.
        AutoFillSettings autoFillSettings = new AutoFillSettings();
        if (ctrlObj.has("autoFillOptions")) {
            JsonObject autoFillOptions = ctrlObj.getAsJsonObject("autoFillOptions");
            autoFillSettings.setUseFieldsMapping(autoFillOptions.get("useFieldsMapping").getAsInt() == 1);

            if (autoFillSettings.isUseFieldsMapping()) {
                autoFillSettings.setDataSourceId(autoFillOptions.get("autoFillDataSourceId").getAsInt());
                autoFillSettings.setAggregateFunction(AggregateFunction.fromString(autoFillOptions.get("autoFillAggregateFunction").getAsString()));
                if (autoFillOptions.has("autoFilllistSortOptions")) {
                    autoFillSettings.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptions.get("autoFilllistSortOptions")));
                }
                if (autoFillOptions.has("autoFilllistSearchOptions")) {
                    // The filter conditions are resolved against the auto-fill data source, so its
                    // id must already be set from "autoFillDataSourceId".
                    DataSource autofillDataSource = config.getDataSourceById(autoFillSettings.getDataSourceId());
                    autoFillSettings.setFilterOptions(ParsingUtils.parseServerConditions(autoFillOptions.get("autoFilllistSearchOptions"), autofillDataSource));
                }
                JsonArray fieldsArray = autoFillOptions.get("fieldsMapping").getAsJsonArray();
                for (JsonElement fieldsMap : fieldsArray) {
                    DataMapping dataMapping = new DataMapping();
                    dataMapping.setInputFieldId(fieldsMap.getAsJsonObject().get("inputField").getAsString());
                    // Angle brackets are removed from the data-source field reference. For
                    // example, "<City>" becomes "City".
                    dataMapping.setFieldId(fieldsMap.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").
                            replace(">", ""));
                    autoFillSettings.getFieldsMapping().add(dataMapping);
                }
            }
        } else {
            autoFillSettings.setUseFieldsMapping(false);
        }
        form.setAutoFillSettings(autoFillSettings);
    }

    private static void parseDatasourceSubmitSortAndFilter(UniversalFormControl form, JsonObject ctrlObj,
                                                           FormAction dataSourceAction, Config config) {
        form.setServerSortOptions(ParsingUtils.parseServerSortConditions(ctrlObj.get("listSortOptions")));

        // Search conditions are resolved against the data source that the form's data-source
        // action points to.
        DataSource ds = config.getDataSourceById(dataSourceAction.getDataSourceId());
        JsonElement conditionsJson = ctrlObj.get("listSearchOptions");
        form.setServerSearchCondition(ParsingUtils.parseServerConditions(conditionsJson, ds));
    }
}
