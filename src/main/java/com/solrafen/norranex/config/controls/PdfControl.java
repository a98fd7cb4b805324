/*
 * Lets callers read a control's PDF-page frame without knowing its concrete class.
 */
package com.solrafen.norranex.config.controls;

/**
 * A control that also has a place on the PDF page of its form.
 */
public interface PdfControl {
    NorranexFrame getPdfFrame();
}
