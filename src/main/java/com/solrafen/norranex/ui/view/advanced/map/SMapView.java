/*
 * Map view that passes every intercepted touch event to ViewUtils.processInnerScroll before the
 * normal MapView interception runs.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;
import com.solrafen.norranex.utils.ViewUtils;

public class SMapView extends MapView {

    public SMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewUtils.processInnerScroll(this, ev);
        return super.onInterceptTouchEvent(ev);
    }
}
