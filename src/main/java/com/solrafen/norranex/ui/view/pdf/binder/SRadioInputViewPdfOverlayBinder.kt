/*
 * Copies a radio input view's checked state, enabled flag and visibility onto a radio PDF overlay
 * whenever the overlay is synced.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.RadioPdfOverlay
import com.solrafen.norranex.ui.view.SRadioInputView

class SRadioInputViewPdfOverlayBinder(
        val formView: SRadioInputView,
        private val pdfOverlay: RadioPdfOverlay)
    : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() {
        with(pdfOverlay) {
            value = formView.value.isChecked
            isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
        }
    }
}
