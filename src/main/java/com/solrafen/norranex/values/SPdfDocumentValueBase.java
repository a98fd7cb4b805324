/*
 * Shared base for PDF values that carry a list of form fields. The list starts out empty and can
 * be replaced whole through setPdfFormFields.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SPdfDocumentValueBase extends SDocumentValue implements Serializable {

    public SPdfDocumentValueBase() {
        super();
    }

    public SPdfDocumentValueBase(String controlId) {
        super(controlId);
    }

    private List<PdfField> pdfFormFields = new ArrayList<>();

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> pdfFormFields) {
        this.pdfFormFields = pdfFormFields;
    }

    /**
     * Deep-copies each field through the PdfField copy constructor, so edits to a clone's fields
     * do not reach the source. When the source list is null, the target keeps the list it already
     * has.
     */
    public final void copyTo(SPdfDocumentValueBase target) {
        super.copyTo(target);
        if (this.pdfFormFields != null) {
            target.pdfFormFields = new ArrayList<>();
            for (PdfField field : pdfFormFields) {
                target.pdfFormFields.add(new PdfField(field));
            }
        }
    }
}
