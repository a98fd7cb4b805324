/*
 * Picks how an input field's background is drawn from the outline style of its InputTheme. It
 * returns the finished state-list drawable. "underline" draws only a bottom line, and every other
 * style draws a full rounded border. The disabled outline color, and for borders the disabled
 * fill, come from app color resources.
 */
package com.solrafen.norranex.config.themes;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.themes.common.CornerRadius;

public class InputThemeBackgroundFactory {

    public static Drawable getDrawable(double scale, InputTheme inputTheme, Resources resources) {

        // The string switch needs a non-null style.
        String outlineStyle = inputTheme.getOutline().getStyle();
        int defaultDisabledOutlineColor = resources.getColor(R.color.disabled_input_border_color);

        switch (outlineStyle) {
            case "underline":
                return new UnderlineBackground(scale, inputTheme, defaultDisabledOutlineColor).getDrawable();
            default:
                // Any style other than underline is drawn as a border
                int defaultDisabledBackgroundColor = resources.getColor(R.color.disabled_input_background_color);
                return new BorderBackground(scale, inputTheme, defaultDisabledOutlineColor, defaultDisabledBackgroundColor).getDrawable();
        }
    }

    /**
     * Full border with its own scaled corner radii. When disabled, it uses a fixed fill color from
     * resources.
     */
    private static class BorderBackground extends InputThemeBackground {

        private CornerRadius cornerRadius;
        private final int defaultDisabledBackgroundColor;

        BorderBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor, int defaultDisabledBackgroundColor) {
            super(scale, inputTheme, defaultDisabledOutlineColor);
            this.cornerRadius = inputTheme.getCornerRadius();
            this.defaultDisabledBackgroundColor = defaultDisabledBackgroundColor;
        }

        @Override
        public Drawable makeDrawable(int backgroundColor, int outlineColor) {
            GradientDrawable shapeDrawable = makeShapeDrawable(backgroundColor, getOutlineWidth(), outlineColor);
            // setCornerRadii takes an x and a y radius per corner, in the order top-left,
            // top-right, bottom-right, bottom-left. For example, topLeft 4 at scale 2 gives 8 and
            // 8.
            shapeDrawable.setCornerRadii(new float[]{
                    (float) (cornerRadius.getTopLeft() * getScale()), (float) (cornerRadius.getTopLeft() * getScale()),
                    (float) (cornerRadius.getTopRight() * getScale()), (float) (cornerRadius.getTopRight() * getScale()),
                    (float) (cornerRadius.getBottomRight() * getScale()), (float) (cornerRadius.getBottomRight() * getScale()),
                    (float) (cornerRadius.getBottomLeft() * getScale()), (float) (cornerRadius.getBottomLeft() * getScale())});
            return shapeDrawable;
        }

        @Override
        public int getDisabledBackgroundColor() {
            return defaultDisabledBackgroundColor;
        }
    }

    /**
     * Bottom-line style. When disabled it keeps the normal background color, and only the outline
     * color changes.
     */
    private static class UnderlineBackground extends InputThemeBackground {

        UnderlineBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor) {
            super(scale, inputTheme, defaultDisabledOutlineColor);
        }

        @Override
        public Drawable makeDrawable(int backgroundColor, int outlineColor) {
            final int outlineWidth = getOutlineWidth();
            GradientDrawable shapeDrawable = makeShapeDrawable(backgroundColor, outlineWidth, outlineColor);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable});
            // Push the left, top and right strokes out of bounds so only the bottom line shows
            int strokeInset = -(outlineWidth * 2);
            // For example, an outline width of 3 gives an inset of -6 on the left, top and right,
            // with 0 at the bottom.
            layerDrawable.setLayerInset(0, strokeInset, strokeInset, strokeInset, 0);
            return layerDrawable;
        }

        @Override
        public int getDisabledBackgroundColor() {
            return getBackgroundColor();
        }
    }
}
