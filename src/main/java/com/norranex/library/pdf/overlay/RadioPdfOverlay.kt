package com.norranex.library.pdf.overlay

import android.widget.RadioButton

/**
 * A radio button on the page. A tap on it goes to onCheckedChanged; the form's radio input decides
 * what the other buttons of its group show.
 */
class RadioPdfOverlay : PdfOverlay<Boolean>() {

    var onCheckedChanged: ((Boolean) -> Unit)? = null

    var radioButton: RadioButton? = null
        set(radioButton) {
            field = radioButton
            radioButton?.let {
                if (isUserInput) {
                    it.setBackgroundColor(overlayRectanglePaint.color)
                }
                it.isChecked = value ?: false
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
            radioButton?.let {
                if (it.isChecked != (value ?: false)) {
                    it.isChecked = value ?: false
                }
            }
        }
}
