/*
 * Runnable that moves the edit text's cursor to the end of its text.
 */
package com.norranex.library.pdf.overlay

import android.widget.EditText

internal class TextInputSelectionRunnable(private val editText: EditText) : Runnable {

    override fun run() {
        editText.setSelection(editText.length())
    }
}
