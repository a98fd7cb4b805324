/*
 * Describes a label background mapped by Gson from config JSON, and turns it into an Android
 * drawable. The drawable is built once on first request and cached. Each caller then gets a fresh
 * instance from that cache. Building uses only the fill color and the optional border.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.config.themes.common.BackgroundType;
import com.solrafen.norranex.config.themes.common.Border;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.Image;
import com.solrafen.norranex.config.themes.common.Padding;
import com.solrafen.norranex.ui.drawable.SGradientDrawable;

public class BackgroundLabelTheme {

    @SerializedName("type")
    private BackgroundType type;
    @SerializedName("color")
    private Color color;
    @SerializedName("img")
    private Image img;
    @SerializedName("imageUrl")
    private String imageUrl;
    @SerializedName("border")
    private Border border;
    @SerializedName("padding")
    private Padding padding;

    /**
     * Transient, so Gson neither reads nor writes it. It caches the drawable built on first use.
     */
    private transient Drawable drawable = null;

    public Border getBorder() {
        return border;
    }

    public Padding getPadding() {
        return padding;
    }

    /**
     * The first call's textScale is fixed into the cache, and later calls with another scale get
     * the same sizes. newDrawable gives each caller its own instance, which shares constant state,
     * so views can set bounds independently.
     */
    public Drawable getDrawable(double textScale) {
        if (drawable == null) {
            drawable = makeDrawable(textScale);
        }
        return drawable.getConstantState().newDrawable();
    }

    /**
     * With a border, the radius and stroke width are scaled, for example radius 4 at scale 1.5
     * gives 6. Without one, a plain color fill is returned. color must be non-null in both cases.
     */
    private Drawable makeDrawable(double textScale) {
        if (border != null) {
            SGradientDrawable gradientDrawable = new SGradientDrawable();
            gradientDrawable.setColor(color.getValue());
            gradientDrawable.setCornerRadius((int) (border.getRadius() * textScale));
            gradientDrawable.setStroke((float) (border.getWidth() * textScale), border.getColor().getValue());
            return gradientDrawable;
        } else {
            return new ColorDrawable(color.getValue());
        }
    }
}
