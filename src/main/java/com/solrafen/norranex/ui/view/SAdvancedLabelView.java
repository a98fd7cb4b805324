/*
 * Shows a label that can shrink its text to fit and can end overflowing text with an ellipsis.
 * applyTransformation(width, height) measures a copy of the paint so the live paint is not changed
 * while it tests sizes. With auto-shrink on, it binary-searches a size between minTextSize and
 * maxTextSize, using the height when the maximum is 0. If the layout then has too many lines or is
 * too tall, it passes the count of visible lines to ellipsizeText. The min and max setters run the
 * no-argument applyTransformation only when the value really changes.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.solrafen.norranex.ui.mvpView.AdvancedLabelViewContract;

public class SAdvancedLabelView extends SBaseLabelView implements AdvancedLabelViewContract {


    /**
     * Starts at 10sp converted to pixels in init(), so it sets the search floor in pixels.
     */
    private float minTextSize;
    /**
     * 0 means no cap, and the view height in pixels is then used as the upper bound.
     */
    private float maxTextSize = 0;
    /**
     * 0 means no line limit, so overflow is judged by height instead.
     */
    private int maxLine = 0;
    private boolean isAutoShrink = false;

    public SAdvancedLabelView(Context context) {
        super(context);
        init();
    }

    public void setAutoShrink(boolean enabled) {
        isAutoShrink = enabled;

    }

    public void setAutoLink(int mask) {
        setAutoLinkMask(mask);
    }


    public void setCustomMinHeight(int height) {
    }


    private void init() {
        Resources r;
        Context c = getContext();
        // Uses system resources when there is no context, so the sp-to-pixel conversion still
        // works; for example, at density 2.0 and font scale 1, 10sp becomes 20px.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, r.getDisplayMetrics());
    }

    public void setMaxTextSize(int maxTextSize) {
        if (maxTextSize != this.maxTextSize) {
            this.maxTextSize = maxTextSize;
            applyTransformation();
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            applyTransformation();
        }
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Kept here for the overflow check in applyTransformation and also passed to the base view.
     */
    public void setMaxLines(int maxLine) {
        this.maxLine = maxLine;
        super.setMaxLines(maxLine);
    }

    protected void applyTransformation(int width, int height) {

        CharSequence text = getText();
        final float originalTextSize = getTextSize();

        // Do not resize if the view does not have dimensions or there is no text.
        if ((text == null)
                || (text.length() == 0)
                || (height <= 0)
                || (width <= 0)
                || (originalTextSize == 0)) {
            return;
        }

        // Get the transformed text, especially useful to support All Caps
        // which does not modify the paint object but modifies the string.
        if (getTransformationMethod() != null) {
            text = getTransformationMethod().getTransformation(text, this);
        }

        // Create a copy of the original TextPaint which we'll modify during measurement
        final TextPaint paintCopy = new TextPaint(getPaint());

        // Without auto-shrink the current size is kept and only ellipsizing can apply.
        float textSize = originalTextSize;


        if (isAutoShrink) {
            // For example, with no max set and a height of 120px, sizes from minTextSize up to 120
            // are tried.
            float maxTextSize = this.maxTextSize == 0 ? height : this.maxTextSize;
            textSize = binarySearchTextSize(paintCopy, text, minTextSize, maxTextSize, width, height);
        }

        StaticLayout staticLayout = createStaticLayout(text,
                paintCopy, width, textSize);

        boolean givenRuleAreMet;
        int shownLinesCount = 0;

        // With a line limit, overflow means more lines than the limit, and exactly maxLine lines
        // stay visible; for example, maxLine 2 with a 5-line layout ellipsizes to 2 lines.
        if (maxLine > 0) {
            givenRuleAreMet = staticLayout.getLineCount() > maxLine;
            if (givenRuleAreMet) {
                shownLinesCount = maxLine;
            }
        } else {
            // Without a limit, overflow means the layout is taller than the view, and
            // getLineForVertical gives the index of the line at the bottom edge; 0 means no
            // ellipsizing at all.
            int layoutHeight = staticLayout.getHeight();
            givenRuleAreMet = layoutHeight > 0 && layoutHeight > height;

            if (givenRuleAreMet) {
                shownLinesCount = staticLayout.getLineForVertical(height);
            }
        }
        if (givenRuleAreMet && shownLinesCount >0) {
            ellipsizeText(shownLinesCount, text, staticLayout, width, paintCopy);
        }
        // The size is set in pixels because the search worked in pixels.
        if (isAutoShrink) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Binary search for best text size within [low, high] range
     */
    private float binarySearchTextSize(TextPaint paint, CharSequence text, float low, float high, int width, int height) {
        // Searches whole pixel sizes, because the float bounds are truncated. low tracks the last
        // size known to fit, or the bound just under a size that did not fit. For low 10 and high
        // 20 with sizes up to 14 fitting: 15 fails (low 14), then 12, 13 and 14 fit, and the loop
        // ends and returns 14.
        int minSize = (int) low;
        int maxSize = (int) high;
        while (minSize <= maxSize) {
            // + binds tighter than >>>, so this is (minSize + maxSize) >>> 1, an unsigned halving.
            int midSize = minSize + maxSize >>> 1;

            float middle = midSize;
            final int layoutHeight = measureTextLayoutHeight(text, paint, width, middle);
            if (layoutHeight > height) {
                maxSize = midSize - 1;
                low = maxSize;
            } else {
                // A layout that fills the height exactly ends the search at once.
                if (layoutHeight >= height) {
                    return middle;
                }
                low = minSize;
                minSize = midSize + 1;
            }
        }
        return low;
    }

    /**
     * Creates a static layout with the specified params and returns its height
     */
    private int measureTextLayoutHeight(CharSequence text, TextPaint paint, int width, float textSize) {
        StaticLayout layout = createStaticLayout(text, paint, width, textSize);

        return layout.getHeight();
    }


}
