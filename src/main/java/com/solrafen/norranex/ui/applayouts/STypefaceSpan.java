/*
 * A text span that switches text to a named typeface for both drawing and measuring, and imitates
 * bold or italic when the new typeface lacks a style the old paint had.
 */
package com.solrafen.norranex.ui.applayouts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.solrafen.norranex.utils.StylingUtils;

public class STypefaceSpan extends MetricAffectingSpan {
    private final String fontName;

    /**
     * Creates a span that applies the {@link Typeface} with the given font name.
     */
    public STypefaceSpan(String fontName) {
        this.fontName = fontName;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The typeface is applied in both the draw and measure states so that widths computed
        // during layout match what is drawn.
        apply(ds, fontName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, fontName);
    }

    private static void apply(Paint paint, String fontName) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();

        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontName);
        // fakeStyle keeps the style bits the old typeface had but the new one lacks. Example: old
        // BOLD_ITALIC (3) and new BOLD (1) give 3 & ~1 = 2, so only italic is imitated, with a
        // -0.25 skew.
        int fakeStyle = oldStyle & ~typeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
