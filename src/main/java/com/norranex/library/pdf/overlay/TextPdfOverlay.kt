/*
 * Displays value in textView one way, showing null as empty text; fontSize is only stored here,
 * defaulting to 12.
 */
package com.norranex.library.pdf.overlay

import android.widget.TextView

/**
 * Static text on the page, in the given font size (in page points).
 */
class TextPdfOverlay : PdfOverlay<String>() {

    var fontSize: Float = 12F
    var textView: TextView? = null

    override var value: String? = null
        set(value) {
            field = value
            textView?.text = value ?: ""
        }
}
