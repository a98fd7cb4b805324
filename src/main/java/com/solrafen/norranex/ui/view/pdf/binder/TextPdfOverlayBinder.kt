/*
 * Writes a text input view's value to a text-input PDF overlay, formatting it as a phone number
 * when the view's data type is PHONE. For phone fields, afterCreate attaches a formatting watcher
 * to the overlay so that edits are formatted too. It is meant to be called once after the binder
 * is built, and syncOverlay does not depend on it.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import android.os.Build
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import com.norranex.library.pdf.overlay.TextInputPdfOverlay
import com.solrafen.norranex.config.controls.DataType
import com.solrafen.norranex.ui.view.STextInputView
import java.util.Locale

class TextPdfOverlayBinder(
        private val formView: STextInputView,
        private val overlay: TextInputPdfOverlay)
    : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val value = formView.value.textValue
        if (formView.dataType == DataType.PHONE) {
            overlay.value = value.formatPhoneNumber()
        } else {
            overlay.value = value
        }
    }

    /**
     * Strings of three characters or fewer are returned unchanged. Longer ones go through
     * PhoneNumberUtils, using the default locale's country code on API 21 and above and the
     * single-argument overload below that.
     */
    private fun String.formatPhoneNumber() =
            if (length > 3) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PhoneNumberUtils.formatNumber(this, Locale.getDefault().country) else PhoneNumberUtils.formatNumber(this)
            else this

    fun afterCreate() {
        if (formView.dataType == DataType.PHONE) {
            // Only PHONE fields get a watcher; other data types leave the overlay's formatter as
            // it was.
            overlay.formatter = PhoneNumberFormattingTextWatcher()
        }
    }
}
