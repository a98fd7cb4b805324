/*
 * Base state for PDF overlays: position, size, a translucent fill paint, flags and a value that
 * subclasses type and may override. The initialized, enabled and visible flags are declared with
 * onChangeDelegate and a callback that passes the new value to the matching doOn hook, which is
 * empty here so subclasses can react to changes.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Color
import android.graphics.Paint

abstract class PdfOverlay<T> {
    var x = 0
    var y = 0
    private var width = 0
    private var height = 0
    protected var overlayRectanglePaint: Paint = Paint()

    open var initialized by onChangeDelegate(false, false) { doOnInitialized(it) }
    var isEnabled by onChangeDelegate(false, false) { doOnEnabled(it) }
    var isVisible by onChangeDelegate(true, true) { doOnVisible(it) }
    protected var isUserInput = false

    init {
        overlayRectanglePaint.style = Paint.Style.FILL
        overlayRectanglePaint.color = Color.parseColor("#80a4ceff")
        // The field starts false, so every overlay leaves construction with isUserInput true.
        isUserInput = true
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    open fun doOnVisible(isVisible: Boolean) {}
    open fun doOnEnabled(isEnabled: Boolean) {}
    open fun doOnInitialized(isInitialized: Boolean) {}

    open var value: T? = null

}
