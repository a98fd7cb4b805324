/*
 * Base for label views that show text supplied by a LabelPresenter and can reshape that text to
 * fit the view. The presenter owns the value and the control id. The view forwards getValue,
 * setValue and getControlId to it, and calls it on attach and on orientation change. Text changes
 * and size changes both lead into applyTransformation. When that is enabled, it measures the
 * padded content area and hands it to the subclass, with createStaticLayout and ellipsizeText as
 * helpers. Text direction is forced left-to-right at construction.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.mvpPresenters.LabelPresenter;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public abstract class SBaseLabelView extends TextView implements SimpleLabelViewContract, SView<SValue> {

    private boolean isAutoHeight = false;
    private LabelPresenter presenter;

    public SBaseLabelView(Context context) {
        super(context);
        setTextDirection(TEXT_DIRECTION_LTR);
    }

    /**
     * check and apply config changes.
     * @param newConfig is configuration parameters
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The presenter is told only when the context reports an orientation change, not on every
        // configuration change. setPresenter must have been called before this or it throws.
        if (((NorranexContext) getContext()).isOrientationChanged()) {
            presenter.onOrientationChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // A presenter is required here; it is notified before the TextView's own attach logic
        // runs.
        presenter.onAttachedView();
        super.onAttachedToWindow();
    }

    @Override
    public void setCustomTextSize(float textSize) {
        // textSize goes through the context's font size mapping and is applied in pixels. When the
        // mapped size already equals the current pixel size, the call returns early and no
        // relayout is requested.
        float realTextSize = ((NorranexContext)getContext()).getFontSize(textSize);
        if (realTextSize == getTextSize()) {
            return;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, realTextSize);
    }

    @Override
    public void setControlId(String id) {
        //nothing
    }

    @Override
    public void setPresenter(LabelPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        //nothing
    }

    @Override
    public SValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SValue value) {
        presenter.setValue(value);
    }

    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enable) {
        setEnabled(enable);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setAutoHeight(boolean enable) {
        this.isAutoHeight = enable;
    }

    @Override
    public void setTextValue(CharSequence value) {
        super.setText(value);
        applyTransformation();
    }

    protected LabelPresenter getPresenter() {
        return presenter;
    }

    @Override
    public boolean isAutoHeight() {
        return isAutoHeight;
    }

    private boolean isRunning = false;
    private boolean isTransformationText = false;

    @Override
    public void setTransformationText(boolean enable) {
        isTransformationText = enable;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        applyTransformation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != oldw || h != oldh) {
            applyTransformation();
        }
    }

    /**
     * Receives the content box size with padding removed. An implementation may set text again,
     * and the isRunning guard in applyTransformation() keeps that from recursing.
     */
    protected abstract void applyTransformation(int width, int height);

    protected void applyTransformation() {
        if (!isTransformationText) {
            return;
        }
        // isRunning blocks re-entry: if the subclass sets text, onTextChanged calls back here, and
        // without the flag the two would recurse. For example, a 300px wide view with 10px left
        // and right padding passes width 280.
        if (!isRunning) {
            isRunning = true;
            final int height = getHeight() - getPaddingBottom() - getPaddingTop();
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            applyTransformation(width, height);
            isRunning = false;
        }
    }

    /**
     * The caller's paint is set to textSize before building and keeps that size afterwards. Line
     * spacing is taken from this view so measured heights match what the TextView draws, and
     * includePad is true.
     */
    protected StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        float spacingMultiplier = getLineSpacingMultiplier();
        float spacingAddition = getLineSpacingExtra();
        return new StaticLayout(source, 0, source.length(), paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAddition, true);
    }


    protected void ellipsizeText(int maxLines, CharSequence text, StaticLayout staticLayout, int availableWidth, TextPaint textPaint) {
        // maxLines counts from 1. The layout must have at least maxLines lines, since line
        // maxLines - 1 is read directly.
        if (maxLines <= 0) { // Should not be equal 0.
            return;
        }
        final int pos = maxLines - 1;
        final int lineStart = staticLayout.getLineStart(pos);
        int lineEnd = staticLayout.getLineEnd(pos);
        float lineWidth = staticLayout.getLineWidth(pos);
        final float ellipseWidth = textPaint.measureText("...");

        // Trim characters off until we have enough room to draw the ellipsis
        while (availableWidth < lineWidth + ellipseWidth && lineEnd > 0) {
            lineEnd--;
            lineWidth = textPaint.measureText(
                    text.subSequence(lineStart, lineEnd + 1).toString());
        }
        CharSequence substr = text.subSequence(0, lineEnd);
        final int lastCharIndex = substr.length() - 1;
        // A trailing line break is removed so the ellipsis stays on the last kept line instead of
        // starting a new one.
        if (lastCharIndex > 0) {
            final char lastChar = substr.charAt(lastCharIndex);
            if (lastChar == '\n' || lastChar == '\r') {
                substr = substr.subSequence(0, lastCharIndex);
            }
        }
        // The shortened text becomes the view's text through setText, which also fires
        // onTextChanged.
        setText(substr + "...");
    }
}
