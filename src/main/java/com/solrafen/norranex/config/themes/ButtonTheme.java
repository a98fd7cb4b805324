/*
 * Builds a button look from the buttonTheme JSON object: colors and font through ControlTheme,
 * then rounded corners, shadow, optional gradient and optional border. The result is a
 * pressed/normal state-list drawable, built once and cached, then copied for each caller. Parsing
 * fills the flags and arrays that the drawable makers read later. For that reason parseFromJson
 * must finish before getBackgroundDrawable is first called.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ColorParser;
import com.solrafen.norranex.ui.drawable.SGradientDrawable;

public class ButtonTheme extends ControlTheme {
    private boolean hasBackgroundGradient = false;
    private GradientDrawable.Orientation gradientOrientation = null;
    /**
     * -1 means no known gradient type was configured.
     */
    private int gradientType = -1;
    private int[] gradientColors = null;
    private boolean hasRoundedCorners = false;
    private boolean hasShadow = false;

    /**
     * Border width of this ButtonTheme, also used by the padding getters.
     */
    private int borderWidth = 0;
    /**
     * True only when the border object has both a color and a width.
     */
    private boolean hasBoarder = false;
    private int borderColor = 0;

    private transient Drawable backgroundDrawable = null;

    public ButtonTheme() {

    }

    public ButtonTheme(JsonObject json, Config config) {
        parseFromJsonConfig(json, config);
    }

    /**
     * Returns null when buttonTheme is missing or is not an object. The constructor first reads
     * the shared ControlTheme fields, then the button-specific keys are applied.
     */
    public static ButtonTheme parseFromJson(JsonObject json, Config config) {
        if (json.has("buttonTheme") && json.get("buttonTheme").isJsonObject()) {
            JsonObject buttontheme = json.get("buttonTheme").getAsJsonObject();
            ButtonTheme aTheme = new ButtonTheme(buttontheme, config);
            if (buttontheme.has("roundedCorners")) {
                // Only the integer 1 enables the flag. Any other number leaves it false.
                aTheme.hasRoundedCorners = buttontheme.get("roundedCorners").getAsInt() == 1 ? true : false;
            }
            if (buttontheme.has("shadow")) {
                aTheme.hasShadow = buttontheme.get("shadow").getAsInt() == 1 ? true : false;
            }

            aTheme.parseGradientFromJson(buttontheme);
            aTheme.parseBorderFromJson(buttontheme,config);

            return aTheme;
        } else {
            return null;
        }
    }

    /**
     * Any early return leaves hasBackgroundGradient false, so a solid fill is used. This happens
     * for an unknown type, or for a linear type without a recognised direction. A radial gradient
     * needs no direction and keeps a null orientation.
     */
    private void parseGradientFromJson(JsonObject json) {
        if (json.has("backgroundGradient") && json.get("backgroundGradient").isJsonObject()) {
            JsonObject gradient = json.get("backgroundGradient").getAsJsonObject();

            if (gradient.has("type")) {
                String gradType = gradient.get("type").getAsString();
                this.gradientType = getType(gradType);
            }

            if (this.gradientType == -1) {
                return;
            }

            if (this.gradientType == GradientDrawable.LINEAR_GRADIENT) {
                if (gradient.has("direction")) {
                    String direction = gradient.get("direction").getAsString();
                    this.gradientOrientation = getOrientation(direction);
                }
                if (this.gradientOrientation == null) {
                    return;
                }
            }


            if (gradient.has("colors") && gradient.get("colors").isJsonArray()) {
                JsonArray colorArray = gradient.get("colors").getAsJsonArray();
                gradientColors = new int[colorArray.size()];
                for (int i = 0; i < colorArray.size(); ++i) {
                    JsonObject colorConfig = colorArray.get(i).getAsJsonObject();
                    gradientColors[i] = ColorParser.jsonToColor(colorConfig);
                }
                // Fewer than two colors still fills the array but disables the gradient. For
                // example, one color gives a solid background color instead.
                this.hasBackgroundGradient = colorArray.size() >= 2;
            }
        }
    }

    /**
     * A width without a color is ignored. A color without a width stores borderColor but draws no
     * stroke.
     */
    private void parseBorderFromJson(JsonObject json, Config config) {
        if (json.has("border") && json.get("border").isJsonObject()) {
            JsonObject border = json.get("border").getAsJsonObject();
            if (border.has("color")) {
                this.borderColor = ColorParser.jsonToColor(border.get("color").getAsJsonObject());
                if (border.has("width")) {
                    this.borderWidth = border.get("width").getAsInt();
                    this.hasBoarder = true;
                }
            }
        }
    }

    /**
     * Each name gives the direction the gradient runs toward. For example, "to_top_right" runs
     * from bottom-left to top-right (BL_TR). Unknown names return null.
     */
    private GradientDrawable.Orientation getOrientation(String direction) {
        switch (direction) {
            case "to_top_right": {
                return GradientDrawable.Orientation.BL_TR;
            }
            case "to_top": {
                return GradientDrawable.Orientation.BOTTOM_TOP;
            }
            case "to_top_left": {
                return GradientDrawable.Orientation.BR_TL;
            }
            case "to_left": {
                return GradientDrawable.Orientation.RIGHT_LEFT;
            }
            case "to_bottom_left": {
                return GradientDrawable.Orientation.TR_BL;
            }
            case "to_bottom": {
                return GradientDrawable.Orientation.TOP_BOTTOM;
            }
            case "to_bottom_right": {
                return GradientDrawable.Orientation.TL_BR;
            }
            case "to_right": {
                return GradientDrawable.Orientation.LEFT_RIGHT;
            }
            default: return null;
        }
    }

    /**
     * Unknown type names give the -1 sentinel, which parseGradientFromJson treats as no gradient.
     */
    private int getType(String type) {
        switch (type) {
            case "linear": {
                return GradientDrawable.LINEAR_GRADIENT;
            }
            case "radial": {
                return GradientDrawable.RADIAL_GRADIENT;
            }
            default: return -1;
        }
    }

    /**
     * StateListDrawable picks the first state that matches. The pressed state must therefore come
     * before the wildcard, or the wildcard would always win.
     */
    private Drawable makeStateListDrawable(double textScale) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        final int[] gradientState = new int[]{android.R.attr.state_pressed};
        stateListDrawable.addState(gradientState, makeBackgroundDrawablePressed(textScale));

        stateListDrawable.addState(StateSet.WILD_CARD, makeBackgroundDrawableNormal(textScale));

        return stateListDrawable;
    }

    private Drawable makeBackgroundDrawableNormal(double textScale) {
        Drawable drawable;

        if (hasBackgroundGradient) {
            drawable = makeGradientDrawable(textScale);
        } else {
            drawable = makeSolidDrawable(getBackgroundColor(), textScale);
        }

        return drawable;
    }

    /**
     * Pressed is always a solid fill, even when the normal state is a gradient. An unset
     * pressColor is -1, which as an ARGB int is opaque white.
     */
    private Drawable makeBackgroundDrawablePressed(double textScale) {

        int pressColor = getPressColor();


        return makeSolidDrawable(pressColor, textScale);
    }

    /**
     * Sizes scale with textScale. At scale 2, corners are 20, the shadow is 6 and a border width
     * of 1 strokes at 2.
     */
    private Drawable makeGradientDrawable(double textScale) {
        SGradientDrawable gd = new SGradientDrawable(gradientOrientation, gradientColors);

        if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
            gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gd.setGradientRadius((float) (0.5 * textScale));
        }

        if (hasRoundedCorners) {
            gd.setCornerRadius((int)(10 * textScale));
        }

        if (hasBoarder) {
            gd.setStroke((float)(borderWidth * textScale), borderColor);
        }
        if (hasShadow) {
            gd.setShadow((int) (3 * textScale));
        }

        return gd;
    }

    /**
     * Same corner, stroke and shadow rules as the gradient variant, but with one flat color.
     */
    private Drawable makeSolidDrawable(int color, double textScale) {
        SGradientDrawable gd = new SGradientDrawable();
        gd.setColor(color);

        if (hasRoundedCorners) {
            gd.setCornerRadius((int) (10 * textScale));
        }

        if (hasBoarder) {
            gd.setStroke((float)(borderWidth * textScale), borderColor);
        }

        if (hasShadow) {
            gd.setShadow((int)(3 * textScale));
        }

        return gd;
    }

    /**
     * The first call's textScale is fixed into the cached drawable. Each call returns a new copy
     * so views don't share bounds or state.
     */
    public Drawable getBackgroundDrawable(double textScale) {
        if (backgroundDrawable == null) {
            backgroundDrawable = makeStateListDrawable(textScale);
        }
        return backgroundDrawable.getConstantState().newDrawable();
    }

    /**
     * Horizontal padding is the border width plus 5, vertical is the border width alone. For
     * example, width 2 gives 7 and 2.
     */
    public int getTextPaddingHorizontal() {
        return borderWidth + 5;
    }

    public int getTextPaddingVertical() {
        return borderWidth;
    }
}
