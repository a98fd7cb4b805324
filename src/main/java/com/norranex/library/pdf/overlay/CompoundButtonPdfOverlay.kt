/*
 * Binds a Boolean overlay value to an Android CompoundButton in both directions. Setting value
 * updates the button, and a user toggle updates value before calling onCheckedChanged. A null
 * value shows as unchecked.
 */
package com.norranex.library.pdf.overlay

import android.widget.CompoundButton

/**
 * A two-state button on the page (check box or radio button). A tap on it goes to onCheckedChanged.
 */
open class CompoundButtonPdfOverlay : PdfOverlay<Boolean>() {

    var onCheckedChanged: ((Boolean) -> Unit)? = null

    var button: CompoundButton? = null
        set(button) {
            field = button
            button?.let {
                if (isUserInput) {
                    it.setBackgroundColor(overlayRectanglePaint.color)
                }
                it.isChecked = value ?: false
                // This listener also fires when value's setter changes isChecked, but the field is
                // already set then, so the comparison finds no difference and onCheckedChanged
                // runs only for toggles made on the button.
                it.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked != value) {
                        value = isChecked
                        onCheckedChanged?.invoke(isChecked)
                    }
                }
            }
        }

    override var value: Boolean? = null
        set(value) {
            field = value
            button?.let {
                if (it.isChecked != (value ?: false)) {
                    it.isChecked = value ?: false
                }
            }
        }
}
