/*
 * Copies a boolean input view's enabled flag, visibility and checked state onto a checkbox PDF
 * overlay each time the overlay is synced.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.CheckboxPdfOverlay
import com.solrafen.norranex.ui.view.SBooleanInputView

class SBooleanInputViewPdfOverlayBinder(
        val formView: SBooleanInputView,
        private val pdfOverlay: CheckboxPdfOverlay)
    : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() {
        with(pdfOverlay) {
            isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
            value = formView.value.isChecked
        }
    }
}
