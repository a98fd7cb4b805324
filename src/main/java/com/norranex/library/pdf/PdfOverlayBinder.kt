/*
 * One-call contract; T is not referenced by syncOverlay itself.
 */
package com.norranex.library.pdf

/**
 * Keeps one overlay of a PDF page in step with its source: syncOverlay copies the source's
 * current state into the overlay.
 */
interface PdfOverlayBinder<T> {
    fun syncOverlay()
}
