/*
 * A plain separator that fills its whole area with one solid color and holds no value. The color
 * read from styled attributes defaults to 0, which is fully transparent, and createView replaces
 * it with the control's color.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.norranex.R;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public class SSectionBreakerView extends View implements SView<SValue> {

    private String controlId;

    private Paint paint = new Paint();
    private int color;

    public SSectionBreakerView(Context context) {
        super(context);
        // With null attributes and no default style, init finds nothing and falls back to 0.
        init(context, null, 0);
    }

    public static SView createView(Context context, SectionBreaker control) {
        SSectionBreakerView view = new SSectionBreakerView(context);
        view.setControlId(control.getControlId());
        view.setColor(control.getColor());
        return view;
    }

    public void setColor(int color) {
        this.color = color;
        // Updates the shared paint and invalidates the view so the new color is drawn.
        initDrawable(color);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPaint fills the entire clip with the paint, so the view's size alone sets the size
        // of the bar.
        canvas.drawPaint(paint);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SSectionBreakerView, defStyle, 0);
        color = a.getColor(R.styleable.SSectionBreakerView_breakerColor, 0);
        // The TypedArray is returned to the pool once the color has been read.
        a.recycle();
        initDrawable(color);
    }

    private void initDrawable(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        invalidate();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
    }

    @Override
    public SValue getValue() {
        // The breaker has no data: getValue always returns null and setValue ignores its argument.
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }
}
