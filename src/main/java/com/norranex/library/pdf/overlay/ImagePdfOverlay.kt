/*
 * Image overlay whose string value is a path; setting a new path loads it into the attached image
 * view, by resource id for drawable-scheme URIs, otherwise through Glide.
 */
package com.norranex.library.pdf.overlay

import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide

open class ImagePdfOverlay() : PdfOverlay<String>() {

    var fontSize: Float = 12F

    var description: String = ""
    var imageView: ImageView? = null

    private var path: String? = null

    override var value: String?
        get() = path
        set(value) {
        // Null clears the stored path but leaves the view's current image in place.
        if (value == null) {
            path = null
        } else if (path != value) {
            path = value
            imageView?.let {
                val uri = Uri.parse(value)
                // "drawable" scheme carries a resource id in the host part
                if (uri?.scheme?.startsWith("drawable") == true) {
                    val resId = uri.host?.toIntOrNull() ?: 0
                    it.setImageResource(resId)
                } else {
                    Glide.with(it.context).load(path).into(it)
                }
            }
        }
    }
}
