/*
 * Builds the state-dependent background for an input field from an InputTheme. Subclasses supply
 * the shape through makeDrawable and the disabled fill through getDisabledBackgroundColor.
 * getDrawable combines the required, focused, normal and disabled variants into one state list.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.themes.common.Outline;

public abstract class InputThemeBackground {

    private double scale;
    private Outline outline;
    private int backgroundColor;
    private int outlineWidth;
    private final int defaultDisabledOutlineColor;

    /**
     * The outline width is scaled and truncated to an int. For example, 1.5 at scale 2 gives 3,
     * and 0.4 at scale 2 gives 0.
     */
    public InputThemeBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor) {
        this.scale = scale;
        Outline outline = inputTheme.getOutline();
        this.outline = outline;
        this.backgroundColor = inputTheme.getBackgroundColor().getValue();
        this.outlineWidth = (int) (outline.getWidth() * scale);
        this.defaultDisabledOutlineColor = defaultDisabledOutlineColor;
    }

    /**
     * A plain rectangle with the given fill and a stroke of the given width and color.
     */
    public GradientDrawable makeShapeDrawable(int fillColor, int strokeWeight, int strokeColor) {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setColor(fillColor);
        shapeDrawable.setStroke(strokeWeight, strokeColor);
        return shapeDrawable;
    }

    /**
     * Order decides which entry wins, because the first matching set is used. A required field
     * shows the required outline even while focused. Any view lacking state_view_enabled falls
     * through to the disabled wildcard. Each call builds new drawables.
     */
    public Drawable getDrawable() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{R.attr.state_required, android.R.attr.state_focused, R.attr.state_view_enabled}, makeRequiredDrawable());
        states.addState(new int[]{R.attr.state_required, R.attr.state_view_enabled}, makeRequiredDrawable());
        states.addState(new int[]{android.R.attr.state_focused, R.attr.state_view_enabled}, makeFocusedDrawable());
        states.addState(new int[]{R.attr.state_view_enabled}, makeNormalDrawable());
        states.addState(StateSet.WILD_CARD, makeDisabledDrawable());
        return states;
    }

    public Drawable makeDisabledDrawable() {
        return makeDrawable(getDisabledBackgroundColor(), getDefaultDisabledOutlineColor());
    }

    public Drawable makeRequiredDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getRequiredColor().getValue());
    }

    public Drawable makeFocusedDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getFocusedColor().getValue());
    }

    public Drawable makeNormalDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getColor().getValue());
    }

    public abstract Drawable makeDrawable(int backgroundColor, int outlineColor);

    public abstract int getDisabledBackgroundColor();

    public double getScale() {
        return scale;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    Outline getOutline() {
        return outline;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDefaultDisabledOutlineColor() {
        return defaultDisabledOutlineColor;
    }
}
