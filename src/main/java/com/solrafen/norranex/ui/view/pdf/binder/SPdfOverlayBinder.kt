/*
 * Base for the app's PDF overlay binders; it pairs the library binder interface with the form
 * control id used to look up config.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.PdfOverlayBinder

abstract class SPdfOverlayBinder<T>(val controlId: String) : PdfOverlayBinder<T>
