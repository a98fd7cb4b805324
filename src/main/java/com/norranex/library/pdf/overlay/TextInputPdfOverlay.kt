/*
 * Binds a String overlay value to an EditText in both directions, with an optional formatter
 * TextWatcher attached alongside. Setting value writes the text into the field. An edit in the
 * field writes back into value and then calls onTextChanged. Both sides compare the text before
 * acting, so a write from one side does not come back as a change from the other.
 */
package com.norranex.library.pdf.overlay

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * A text field on the page. Text typed into it goes to onTextChanged; the formatter (for example
 * a phone number one) formats it as it is typed.
 */
class TextInputPdfOverlay : PdfOverlay<String>() {

    var onTextChanged: ((String) -> Unit)? = null

    var editText: EditText? = null
        set(editText) {
            field = editText
            editText?.let {
                if (isUserInput) {
                    it.setBackgroundColor(overlayRectanglePaint.color)
                }
                it.setText(value ?: "")
                it.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable counts as empty text, matching how a null value is
                        // shown.
                        val text = s?.toString() ?: ""
                        // When value's setter puts text into the field this watcher runs too, but
                        // the text then equals value, so onTextChanged is not called.
                        if (text != value) {
                            value = text
                            onTextChanged?.invoke(text)
                        }
                    }
                })
                // The formatter is added after the value watcher, so it runs second on each edit;
                // any change it makes to the text runs the watchers again with the formatted text.
                formatter?.let { formatter -> it.addTextChangedListener(formatter) }
            }
        }

    var formatter: TextWatcher? = null
        set(formatter) {
            // The old formatter is taken off the current EditText before the new one goes on, so
            // this property keeps at most one formatter attached.
            field?.let { editText?.removeTextChangedListener(it) }
            field = formatter
            formatter?.let { editText?.addTextChangedListener(it) }
        }

    override var value: String? = null
        set(value) {
            field = value
            editText?.let {
                // Skipping setText when the text already matches keeps a typed change, echoed back
                // through value, from resetting the field and its cursor.
                if (it.text.toString() != (value ?: "")) {
                    it.setText(value ?: "")
                    // The cursor goes to the end once the new text is in place.
                    it.post(TextInputSelectionRunnable(it))
                }
            }
        }
}
