package com.norranex.library.pdf.overlay

import android.widget.CheckBox

/**
 * A check box on the page. A tap on it goes to onCheckedChanged.
 */
class CheckboxPdfOverlay : PdfOverlay<Boolean>() {

    var onCheckedChanged: ((Boolean) -> Unit)? = null

    var checkBox: CheckBox? = null
        set(checkBox) {
            field = checkBox
            checkBox?.let {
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
            checkBox?.let {
                if (it.isChecked != (value ?: false)) {
                    it.isChecked = value ?: false
                }
            }
        }
}
