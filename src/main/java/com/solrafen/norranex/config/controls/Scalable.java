/*
 * Lets callers read any image control's ScaleType through one method.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

/**
 * A control that shows an image scaled the configured way.
 */
public interface Scalable {
    ImageView.ScaleType getImageScaleType();
}
