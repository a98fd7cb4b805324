/*
 * Exposes the show-over-PDF flag and the template of any form class.
 */
package com.solrafen.norranex.config.controls;

/**
 * A form that can be shown over a PDF template.
 */
public interface PdfForm {
    boolean isViewAsPdf();

    String getPdfTemplate();
}
