/*
 * Syncs a simple label onto a text PDF overlay. The inherited sync copies the enabled flag,
 * visibility and text, and then the font size is taken from the label's control config.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.TextPdfOverlay
import com.solrafen.norranex.config.controls.AdvancedLabel
import com.solrafen.norranex.config.controls.Label
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.getControlById
import com.solrafen.norranex.ui.view.SSimpleLabelView
import com.solrafen.norranex.values.SValue

class TextLabelOverlayBinder(
        private val labelView: SSimpleLabelView,
        private val textPdfOverlay: TextPdfOverlay)
    : ClickableOverlayBinder<SValue>(labelView, textPdfOverlay) {

    override fun syncOverlay() {
        // Runs first, so the shared fields are already set before the font size is applied.
        super.syncOverlay()

        // Only Label and AdvancedLabel set a size; any other control type, or no control, leaves
        // the overlay's font size unchanged.
        when (val control = getControlById(labelView) as NorranexButton?) {
            is Label -> textPdfOverlay.fontSize = control.fontSize.toFloat()
            is AdvancedLabel -> textPdfOverlay.fontSize = control.textLabelTheme.fontSize
        }
    }
}
