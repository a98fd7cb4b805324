/*
 * Mirrors a form view's enabled flag, visibility and text value onto a string PDF overlay on each
 * sync; subclasses override syncOverlay to add fields specific to their overlay.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.PdfOverlay
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SValue

open class ClickableOverlayBinder<T : SValue>(
        val formView: SView<T>,
        private val pdfOverlay: PdfOverlay<String>)
    : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.isEnabled = formView.isViewEnabled
        pdfOverlay.isVisible = formView.isVisible
        pdfOverlay.value = formView.value.textValue
    }
}
