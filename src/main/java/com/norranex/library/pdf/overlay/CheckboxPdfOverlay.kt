package com.norranex.library.pdf.overlay

/**
 * A check box on the page. A tap on it goes to onCheckedChanged.
 */
class CheckboxPdfOverlay : CompoundButtonPdfOverlay()
