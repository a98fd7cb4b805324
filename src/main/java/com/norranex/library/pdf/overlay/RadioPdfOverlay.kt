package com.norranex.library.pdf.overlay

/**
 * A radio button on the page. A tap on it goes to onCheckedChanged; the form's radio input decides
 * what the other buttons of its group show.
 */
class RadioPdfOverlay : CompoundButtonPdfOverlay()
