/*
 * Turns a PDF document input's action menu into three choices and, for editing, opens the attached
 * PDF in a full-screen editor form. The edit path builds a PDF form control and a wrapping button
 * control, and registers both in the app config's control map. It then copies the input's current
 * document value into a PDF form value under the editor's control id and pushes a form wrapping
 * that value for a result. Choosing is handed to the inherited chooser and clearing to the input
 * view.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfDocumentValue;
import com.solrafen.norranex.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

public class PdfDocumentInputClickListener extends DocumentInputClickListener {
    public PdfDocumentInputClickListener(Context context, DocumentUploadInput control, SDocumentInputView inputView) {
        super(context, control, inputView);
    }

    @Override
    protected String[] getDocumentActions() {
        // The array order is the contract with processDocumentAction: index 0 selects, 1 edits, 2
        // clears.
        return new String[]{
                Utils.getLocalString("selectButton", "Select"),
                Utils.getLocalString("editButton", "Edit"),
                Utils.getLocalString("clearButton", "Clear")
        };
    }

    @Override
    void processDocumentAction(int which) {
        if (which == 0) {
            chooseDocument();
        } else if (which == 1) {
            editDocument();
        } else {
            inputView.clear();
        }
    }

    private void editDocument() {
        // The cast requires the view's implementation to be the PDF one, which supplies both the
        // editor and the wrapper control ids.
        SDocumentInputView.PdfImplementation impl = (SDocumentInputView.PdfImplementation)inputView.getImpl();

        PdfFormControl pdfControl = new PdfFormControl();
        String pdfEditorControlId = impl.getPdfEditorControlId();
        pdfControl.setControlId(pdfEditorControlId);
        pdfControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
        pdfControl.setControlType(ControlType.FULL_SCREEN);
        pdfControl.setFrame(new NorranexFrame(0.0, 0.0, -1.0, -1.0));
        pdfControl.setControlForEdit(true);
        pdfControl.setShowDefaultControlAction(input.isShowActionForAddedElements());
        pdfControl.setHelpMessageUrl(input.getHelpMessageUrl());
        pdfControl.setHelpMessageMode(input.getHelpMessageMode());

        // Both controls are registered in the config's control map under the same ids that the
        // pushed wrapper form value and its child PDF value carry.
        NorranexApplication.getConfig().addControlToControlMap(pdfControl);

        NorranexButton wrapperButtonControl = new NorranexButton();
        wrapperButtonControl.setControlId(impl.getPdfEditorWrapperId());
        wrapperButtonControl.setControl(pdfControl);

        NorranexApplication.getConfig().addControlToControlMap(wrapperButtonControl);

        SPdfDocumentValue documentValue = (SPdfDocumentValue)inputView.getValue();
        SPdfFormValue pdfFormValue = new SPdfFormValue();
        documentValue.copyTo(pdfFormValue);

        String pdfFormValuePath = pdfFormValue.getPath();
        Uri uri = Uri.parse(pdfFormValuePath);
        String uriScheme = uri.getScheme();
        if (StringUtils.isEmpty(uriScheme)) {
            pdfFormValuePath = "file://" + documentValue.getPath();
        }

        pdfFormValue.setControlId(pdfEditorControlId);
        pdfFormValue.setPath(pdfFormValuePath);

        SFormValue wrapperFormValue = new SFormValue(wrapperButtonControl.getControlId());
        wrapperFormValue.addControlValue(pdfFormValue);

        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", input.getControlId());

        NorranexApplication.getFormManager().pushFormForResult(wrapperFormValue, NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT, bundle);
    }

    @Override
    protected String getChooseDialogTitle() {
        return "Select where to load PDF from";
    }
}
