/*
 * The two ways a page that has a PDF template can be shown.
 */
package com.solrafen.norranex.ui.view.pdf

/**
 * How a form with a PDF template shows its pages: as the form's controls, or as the PDF page with
 * the controls' values over it.
 */
enum class FormMode {
    FORM,
    PDF
}
