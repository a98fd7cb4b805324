/*
 * Sets an image overlay's value from a static image view: the view's path when it is set, else the
 * image configured for this control.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.solrafen.norranex.NorranexApplication
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.ui.view.SImageView

class ImageOverlayBinder(
        private val formView: SImageView,
        private val pdfOverlay: ImagePdfOverlay)
    : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val value = formView.value
        // A null value gives null; an empty value falls back to the config image.
        val imageUrl = if (value == null) null else value.path.takeUnless { value.isEmpty() } ?: NorranexApplication.getConfig()?.getControlById<NorranexButton>(controlId)?.imageUrl
        // Null leaves the overlay without an image; this happens for a null value, or when no
        // config or matching NorranexButton exists.
        pdfOverlay.value = imageUrl
    }
}
