package com.solrafen.norranex.ui.view.pdf.binder

import android.util.Log
import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.norranex.work_order_invoice.R
import com.solrafen.norranex.NorranexApplication
import com.solrafen.norranex.config.controls.CodeInput
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.getControlById
import com.solrafen.norranex.ui.view.SAudioInputView
import com.solrafen.norranex.ui.view.SCodeInputView
import com.solrafen.norranex.ui.view.SDocumentInputView
import com.solrafen.norranex.ui.view.SImageInputView
import com.solrafen.norranex.ui.view.SLocationInputView
import com.solrafen.norranex.ui.view.SVideoInputView
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SDocumentValue
import com.solrafen.norranex.values.SFileValue
import com.solrafen.norranex.values.SVideoValue

class ImageFileOverlayBinder(
        formView: SView<SFileValue>,
        private val imagePdfOverlay: ImagePdfOverlay
) : ClickableOverlayBinder<SFileValue>(formView, imagePdfOverlay) {

    override fun syncOverlay() {
        val value = formView.value

        // Declared without a value, so each when branch must assign it exactly once before it is
        // read.
        val text: String
        val imageUrl: String? = when (formView) {
            is SImageInputView -> {
                text = ""
                if (value.isEmpty()) {
                    // type 2 is the signature input
                    if (formView.type == 2) "drawable://${R.drawable.ic_signature}"
                    else "drawable://${R.drawable.ic_picture}"
                } else {
                    value.path
                }
            }
            is SAudioInputView -> {
                if (value.isEmpty()) {
                    text = ""
                    "drawable://${R.drawable.ic_mic}"
                } else {
                    // A path beginning with "http" becomes the caption itself; any other path,
                    // including null, gives the pdfLinkedFile string formatted with "audio".
                    text = if (value.path.isHttpUrl()) value.path else formView.context.resources.getString(R.string.pdfLinkedFile, "audio")
                    "drawable://${R.drawable.ic_play_audio}"
                }
            }
            is SVideoInputView -> {
                if (value.isEmpty()) {
                    text = ""
                    "drawable://${R.drawable.ic_video_default}"
                } else {
                    // Safe cast: a file value that is not an SVideoValue has no thumbnail, so the
                    // default video drawable is used.
                    val videoValue = value as? SVideoValue
                    text = if (value.path.isHttpUrl()) value.path else formView.context.resources.getString(R.string.pdfLinkedFile, "video")
                    videoValue?.thumbnail ?: "drawable://${R.drawable.ic_video_default}"
                }
            }
            is SCodeInputView -> {
                // The control's config decides between the QR and bar-code placeholders; a missing
                // control counts as not QR.
                val control = getControlById(formView) as CodeInput?
                val isQRCode = control?.isQRCode ?: false
                text = ""
                if (value.isEmpty()) {
                    if (isQRCode) "drawable://${R.drawable.ic_qr_code}" else "drawable://${R.drawable.ic_bar_code}"
                } else {
                    value.path
                }
            }
            is SDocumentInputView -> {
                if (value.isEmpty()) {
                    text = ""
                    "drawable://${formView.emptyDrawableRes}"
                } else {
                    val fileValue = value as? SDocumentValue
                    text = if (value.path.isHttpUrl()) value.path else formView.context.resources.getString(R.string.pdfLinkedFile, "document")
                    // A document without a preview path reuses the view's empty-state drawable.
                    fileValue?.previewPath ?: "drawable://${formView.emptyDrawableRes}"
                }
            }
            is SLocationInputView -> {
                text = ""
                if (value.isEmpty()) "drawable://${R.drawable.ic_GooglePlace}" else value.path
            }
            else -> {
                text = ""
                // When the value's path is null, the imageUrl configured on the NorranexButton
                // with this controlId is used; a missing config or control gives null.
                if (value.isEmpty()) null else value?.path ?: NorranexApplication.getConfig()?.getControlById<NorranexButton>(controlId)?.imageUrl
            }
        }

        Log.d("PDF", "$imageUrl $text")

        // Repeats the superclass's enabled and visible copy, but writes imageUrl as the value, so
        // the overlay never receives the view's textValue.
        with(imagePdfOverlay) {
            isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
            description = text
            this.value = imageUrl
        }
    }

    /**
     * True only for a non-null string starting with "http", which also matches "https"; null gives
     * false.
     */
    private fun String?.isHttpUrl() = this?.startsWith("http") ?: false
}
