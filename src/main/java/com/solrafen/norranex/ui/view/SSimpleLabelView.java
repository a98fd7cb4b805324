/*
 * A label view that scales its stored minimum height by the app's resource scale on every measure.
 * It fits its text to a given size by laying the text out and handing the line where the height
 * runs out to ellipsizeText.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;

import com.solrafen.norranex.ui.NorranexContext;

public class SSimpleLabelView extends SBaseLabelView {

    /**
     * This is the unscaled minimum height set through setCustomMinHeight, and it is 0 by default.
     */
    private int minHeight;

    public SSimpleLabelView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, minHeight 40 at scale 1.5 gives 60. setMinHeight is called only when that
        // value differs from the current minimum.
        int height = (int) (minHeight * ((NorranexContext) getContext()).getNorranexResources().getScale());
        if (height != this.getMinHeight()) {
            setMinHeight(height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void applyTransformation(final int width, final int height) {
        CharSequence text = getText();
        float textSize = getTextSize();
        // There is nothing to fit for empty text, a non-positive width or height, or a zero text
        // size.
        if (TextUtils.isEmpty(text) || height <= 0 || width <= 0 || textSize == 0)
            return;
        final TransformationMethod mTransformationMethod = getTransformationMethod();
        if (mTransformationMethod != null) {
            text = mTransformationMethod.getTransformation(text, this);
        }
        final TextPaint workPaint = new TextPaint(getPaint());
        final StaticLayout layout = createStaticLayout(text, workPaint, width, textSize);
        int mEllipsize = layout.getHeight() > 0 && layout.getHeight() > height ? layout.getLineForVertical(height) : 0;
        ellipsizeText(mEllipsize, text, layout, width, workPaint);
    }

    @Override
    public void setCustomMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
