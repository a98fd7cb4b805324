/*
 * Scrolls like a ScrollView until setScrollingEnabled(false), after which it ignores drags and
 * lets its children have every touch.
 */
package com.solrafen.norranex.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view of a form page; a child (e.g. an expanded map) can stop it from scrolling.
 */
public class LockableScrollView extends ScrollView {

    /**
     * Starts unlocked.
     */
    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, super is not called, so no drag scrolls the view; scrollTo from code is not
        // overridden and still moves it.
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, no touch is intercepted, so a child under the finger gets the whole
        // gesture.
        return scrollable && super.onInterceptTouchEvent(ev);
    }
}
