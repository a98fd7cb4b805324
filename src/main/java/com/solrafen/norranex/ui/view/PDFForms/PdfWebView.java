/*
 * WebView subclass for PDF pages. On devices before KitKat, it forces a redraw when a touch begins
 * and when PdfPageView.setSelected asks for one.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class PdfWebView extends WebView {

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forces a redraw on pre-KitKat WebViews, where content may stay invisible.
     */
    public void fixJBWebViewVisibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Reporting a scroll whose old and new positions are equal makes the view redraw
            // without moving the content.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial touch triggers the redraw; the event is then handled normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fixJBWebViewVisibility();
        }
        return super.onTouchEvent(event);
    }
}
