/*
 * Extends the simple label contract with further appearance setters, including line limit,
 * shrink-to-fit, transparency, link detection, selection, shadow, background and padding. An
 * advanced label presenter can then drive all its styling through this one interface.
 */
package com.solrafen.norranex.ui.mvpView;

import android.graphics.drawable.Drawable;

/**
 * What the advanced label presenter sets on its view besides a simple label's settings.
 */
public interface AdvancedLabelViewContract extends SimpleLabelViewContract {
    void setMaxLines(int maxLines);

    void setAutoShrink(boolean enabled);

    void setAlpha(float alpha);

    void setAutoLink(int mask);

    void setTextIsSelectable(boolean selectable);

    void setShadowLayer(float radius, float dx, float dy, int color);

    void setBackground(Drawable background);

    void setPadding(int left, int top, int right, int bottom);
}
