/*
 * Exposes three methods to page script under the name Android: answering the PDF path request,
 * receiving document info, and forwarding password requests. The listener is optional and may be
 * set after construction; calls made before that are answered without it.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

@SuppressWarnings("unused")
class PreloadJsInterface {

    interface WebAppListener {
        String pathRequested();

        void reportPdfInfo(PdfInfo info);

        void requestPassword(String callback);
    }

    private WebAppListener webAppListener;

    PreloadJsInterface(WebView webView) {
        // Registered in the constructor, so the object is available to pages loaded into the
        // WebView after this point.
        webView.addJavascriptInterface(this, "Android");
    }

    @JavascriptInterface
    public String getPdfPath() {
        return (webAppListener != null ? webAppListener.pathRequested() : "");
    }

    @JavascriptInterface
    public boolean reportPdfInfo(final String value) {
        // The info is parsed even when no listener is set, because the return value depends on it.
        PdfInfo info = PdfInfo.fromJson(value);
        if (webAppListener != null) {
            webAppListener.reportPdfInfo(info);
        }
        // Returns true only when none of the permissions checked by isAnythingRestricted is
        // denied.
        return !info.permissions.isAnythingRestricted();
    }

    @JavascriptInterface
    public void requestPassword(final String callback) {
        if (webAppListener != null) {
            webAppListener.requestPassword(callback);
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }
}
