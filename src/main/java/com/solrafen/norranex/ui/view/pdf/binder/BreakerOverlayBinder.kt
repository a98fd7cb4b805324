/*
 * Copies the breaker view's colour onto its PDF overlay on each sync; the binder carries no value,
 * so its type parameter is Unit.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.BreakerPdfOverlay
import com.solrafen.norranex.ui.view.SSectionBreakerView

open class BreakerOverlayBinder(
        private val formView: SSectionBreakerView,
        private val pdfOverlay: BreakerPdfOverlay)
    : SPdfOverlayBinder<Unit>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.setColor(formView.color)
    }
}
