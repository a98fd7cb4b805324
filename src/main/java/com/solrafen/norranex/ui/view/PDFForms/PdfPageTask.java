/*
 * Implementations receive the page view as their only argument once that view exists.
 */
package com.solrafen.norranex.ui.view.PDFForms;

/**
 * Work that waits until the view of its page has been created.
 */
interface PdfPageTask {
    void run(PdfPageView pageView);
}
