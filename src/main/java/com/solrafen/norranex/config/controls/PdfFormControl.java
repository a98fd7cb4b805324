/*
 * Configuration model for a form control that fills a PDF template. The JSON constructor reads the
 * template, the URL field, the upload and help settings, and a table of field mappings keyed by
 * PDF field id. Mappings marked "don't use" are dropped while parsing. matchDataSourceTypes later
 * overwrites each mapping's field type from the data source named by the control's data source
 * action, so it must run after parsing and against a config that holds that source. Static helpers
 * find the PDF control behind a given control, whether it is one, wraps one, or is a universal
 * form whose first page holds a full-screen one.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    /**
     * Set from allowToUploadOwnPdf, and true only when that value is the integer 1.
     */
    private boolean importFormAnotherApp = false;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;
    private boolean showDefaultControlAction = true;

    private String pdfFormTemplate;
    private String pdfUrlFieldId;
    /**
     * Keyed by each mapping's input (PDF) field id, so a later mapping with the same key replaces
     * an earlier one.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = new HashMap<>();
    private boolean isControlForEdit = false;

    public PdfFormControl(NorranexButton button, JsonObject ctrlObj) {
        super(button);
        parse(ctrlObj);
    }

    public PdfFormControl() {
        super();
    }

    /**
     * Reads only keys that are present, so any absent key leaves the field defaults in place.
     */
    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            this.setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
        }
        if (ctrlObj.has("pdfUrlFieldId")) {
            // Angle brackets are stripped wherever they occur, so "<12>" is stored as "12".
            this.setPdfUrlFieldId(ctrlObj.get("pdfUrlFieldId")
                    .getAsString().replace("<", "").replace(">", ""));
        }
        if (ctrlObj.has("allowToUploadOwnPdf")) {
            this.setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }
        if (ctrlObj.has("helpMode")) {
            // helpMessageUrl is read whenever helpMode is present, so the JSON must carry both; a
            // missing URL key makes get return null and the call fail.
            this.setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
            this.setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
        }
        if (ctrlObj.has("dataSourceSubmitMapping")) {
            // Replaces any earlier map rather than merging into it.
            pdfFormDataMappings = new HashMap<>();
            JsonArray dataMappingJson = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            for (int i = 0; i < dataMappingJson.size(); i++) {
                JsonObject dataMappingObj = dataMappingJson.get(i).getAsJsonObject();
                PdfFormDataMapping dataMapping = PdfFormDataMapping.fromJson(dataMappingObj);
                if (!dataMapping.dontUse()) {
                    pdfFormDataMappings.put(dataMapping.getInputFieldId(), dataMapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    public static boolean isPdfFormControl(Control control) {
        // The null check matters because getPdfControl dereferences its argument whenever it is
        // not itself a PdfFormControl.
        return control != null && getPdfControl(control) != null;
    }

    @Override
    public List<FormAction> getActions() {
        // Copies the inherited list so that removing email actions leaves the parent's list
        // untouched; Iterator.remove avoids the ConcurrentModificationException that removing
        // inside a for-each loop would raise.
        List<FormAction> actions = new ArrayList<>(super.getActions());
        for (Iterator<FormAction> iterator = actions.iterator(); iterator.hasNext(); ) {
            FormAction formAction = iterator.next();
            if (formAction.getActionType().equals("email")) {
                iterator.remove();
            }
        }
        return actions;
    }

    /**
     * Gets PdfControl for wrapped controls
     */
    public static PdfFormControl getPdfControl(Control control) {
        // Checks in order: the control itself, then its wrapped control, then, for a universal
        // form, the first full-screen PDF control on its first page; returns null if none match.
        PdfFormControl result = null;
        if (control instanceof PdfFormControl) {
            result = (PdfFormControl) control;
        } else {
            Control wrapped = control.getWrappedControl();
            if (wrapped instanceof PdfFormControl) {
                result = (PdfFormControl) wrapped;
            } else if (control instanceof UniversalForm) {
                result = getFullscreenPdfForm((UniversalForm) control);
            }
        }
        return result;
    }

    /**
     * Gets the full screen pdf form from Universal form
     *
     * @param universalForm universal form
     * @return PdfFormControl
     */
    private static PdfFormControl getFullscreenPdfForm(UniversalForm universalForm) {
        // Only the first page is searched, and an empty page list yields null instead of an index
        // error.
        if (universalForm.getPages().isEmpty()) {
            return null;
        }

        List<Control> controls = universalForm.getPages().get(0).getControls();
        PdfFormControl result = null;
        for (Control ctrl : controls) {
            if (!(ctrl instanceof PdfFormControl)) {
                continue;
            }
            PdfFormControl pdfControl = (PdfFormControl) ctrl;
            // The first full-screen match wins, and PDF controls with other frame types are passed
            // over.
            if (pdfControl.getFrameType() == UniversalForm.FrameType.FULLSCREEN_VIEW) {
                result = pdfControl;
                break;
            }
        }
        return result;
    }

    public boolean isControlForEdit() {
        return isControlForEdit;
    }

    public void setControlForEdit(boolean controlForEdit) {
        isControlForEdit = controlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    public void matchDataSourceTypes(Config config) {
        // Field types come from the data source action's data source, so there is nothing to do
        // without mappings or without that action.
        if (pdfFormDataMappings == null || pdfFormDataMappings.isEmpty()) {
            return;
        }
        if (getDataSourceAction() == null) {
            return;
        }
        DataSource dataSource = config.getDataSourceById(getDataSourceAction().getDataSourceId());
        for (PdfFormDataMapping mapping: pdfFormDataMappings.values()) {
            // Kept as a guard, since parse already keeps such mappings out of the map.
            if (mapping.dontUse()) {
                continue;
            }
            DataField field = dataSource.getFieldById(mapping.getFieldId());
            String fieldType = field.getFieldType();
            // Overwrites the type read from dsFieldType in the JSON with the data source's own
            // field type.
            mapping.setFieldType(fieldType);
        }
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        // PDF form controls never let the user choose the output format.
        return false;
    }

}
