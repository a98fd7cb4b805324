/*
 * Builds state-dependent backgrounds for the multiple-photo input from an InputTheme and a scale
 * factor. Both public methods go through getBackgroundBorderDrawable. That method wraps the theme
 * in a MultiplePhotoBackground, whose getDrawable returns a StateListDrawable with required,
 * focused, normal and disabled variants. The action drawable uses the dashed-border variant of
 * that background and layers a fixed-size, state-tinted add-photo icon over it.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.content.ContextCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.themes.InputTheme;
import com.solrafen.norranex.config.themes.InputThemeBackground;
import com.solrafen.norranex.config.themes.common.CornerRadius;
import com.solrafen.norranex.imageloader.FixedSizeDrawable;
import com.solrafen.norranex.imageloader.Tinter;

class DrawableFactoryImpl implements DrawableFactory {

  /**
   * Passed to every background built here; makeDrawable multiplies the theme's corner radii by it
   * through getScale.
   */
  private final double scale;
  private final InputTheme inputTheme;

  DrawableFactoryImpl(double scale, InputTheme inputTheme) {
    this.scale = scale;
    this.inputTheme = inputTheme;
  }

  @Override
  public Drawable getBackgroundDrawable(Context context) {
    return getBackgroundBorderDrawable(false, context.getResources());
  }

  @Override
  public Drawable getActionDrawable(Context context) {
    Resources resources = context.getResources();
    int iconSize = resources.getDimensionPixelOffset(R.dimen.input_icon_size);
    int disabledTextColor = resources.getColor(R.color.disabled_input_border_color);
    int normalTextColor = resources.getColor(R.color.normal_input_border_color);
    int requiredTextColor = inputTheme.getOutline().getRequiredColor().getValue();
    // ColorStateList uses the first spec that matches, so required-and-enabled must come before
    // enabled alone. WILD_CARD comes last and catches the disabled state. For example, an enabled
    // field that is not required skips the first spec and gets normalTextColor.
    int[][] stateSpecs = {{R.attr.state_required, android.R.attr.state_enabled},
        {android.R.attr.state_enabled}, StateSet.WILD_CARD};
    int[] textColors = {requiredTextColor, normalTextColor, disabledTextColor};
    ColorStateList colorStateList = new ColorStateList(stateSpecs, textColors);
    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_add_a_photo_black_48dp);
    // The drawable is mutated before its constant state is copied, so the tint applied below does
    // not change other drawables loaded from the same resource.
    drawable = drawable.mutate();
    drawable = new FixedSizeDrawable(drawable.getConstantState().newDrawable(), iconSize,
        iconSize);
    drawable = Tinter.tint(drawable, colorStateList);
    Drawable actionDrawable = getBackgroundBorderDrawable(true, context.getResources());
    // LayerDrawable draws in array order, so the icon is painted over the border background.
    Drawable[] drawables = {actionDrawable, drawable};
    return new LayerDrawable(drawables);
  }

  /**
   * When addActionIcon is true, the border is dashed and the disabled background keeps the normal
   * background colour. When false, the border is solid and disabled uses the grey resource colour.
   */
  private Drawable getBackgroundBorderDrawable(boolean addActionIcon, Resources resources) {
    int disabledOutlineColor = resources.getColor(R.color.disabled_input_border_color);
    int disabledBackgroundColor = resources.getColor(R.color.disabled_input_background_color);
    MultiplePhotoBackground multiplePhotoBackground = new MultiplePhotoBackground(addActionIcon, scale,
        inputTheme, disabledOutlineColor, disabledBackgroundColor);
    return multiplePhotoBackground.getDrawable();
  }

  private class MultiplePhotoBackground extends InputThemeBackground {

    private final boolean addActionIcon;
    private final int defaultDisabledBackgroundColor;
    /**
     * May be null; makeDrawable then keeps whatever corners makeShapeDrawable produced.
     */
    private final CornerRadius cornerRadius;

    MultiplePhotoBackground(boolean addActionIcon, double scale, InputTheme inputTheme,
                            int defaultDisabledOutlineColor, int defaultDisabledBackgroundColor) {
      super(scale, inputTheme, defaultDisabledOutlineColor);
      this.defaultDisabledBackgroundColor = defaultDisabledBackgroundColor;
      cornerRadius = inputTheme.getCornerRadius();
      this.addActionIcon = addActionIcon;
    }

    @Override
    public Drawable makeDrawable(int backgroundColor, int strokeColor) {
      int outlineWidth = getOutlineWidth();
      GradientDrawable border = makeShapeDrawable(backgroundColor, outlineWidth, strokeColor);
      if (addActionIcon) {
        // Replaces the solid stroke with dashes and gaps of 10 pixels each, which marks the adding
        // cell.
        border.setStroke(outlineWidth, strokeColor, 10f, 10f);
      }
      if (cornerRadius != null) {
        // setCornerRadii takes an x and a y radius for each corner, in the order top-left,
        // top-right, bottom-right, bottom-left. Equal pairs give circular corners. For example, a
        // top-left radius of 4 at scale 2.5 gives 10 for both values.
        final float[] radii = {
            (float) (cornerRadius.getTopLeft() * getScale()),
            (float) (cornerRadius.getTopLeft() * getScale()),
            (float) (cornerRadius.getTopRight() * getScale()),
            (float) (cornerRadius.getTopRight() * getScale()),
            (float) (cornerRadius.getBottomRight() * getScale()),
            (float) (cornerRadius.getBottomRight() * getScale()),
            (float) (cornerRadius.getBottomLeft() * getScale()),
            (float) (cornerRadius.getBottomLeft() * getScale())};
        border.setCornerRadii(radii);
      }
      return border;
    }

    @Override
    public int getDisabledBackgroundColor() {
      // The action variant looks the same enabled or disabled; only the plain background greys
      // out.
      return addActionIcon ? getBackgroundColor() : defaultDisabledBackgroundColor;
    }

    @Override
    public Drawable getDrawable() {
      // StateListDrawable uses the first matching entry, so required states are listed before
      // focused and normal. A required field shows the required drawable whether or not it is
      // focused. The wildcard entry is last and catches disabled.
      StateListDrawable stateListDrawable = new StateListDrawable();
      stateListDrawable.addState(new int[]{R.attr.state_required, android.R.attr.state_focused,
          android.R.attr.state_enabled}, makeRequiredDrawable());
      stateListDrawable.addState(new int[]{R.attr.state_required, android.R.attr.state_enabled},
          makeRequiredDrawable());
      stateListDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr
          .state_enabled}, makeFocusedDrawable());
      stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, makeNormalDrawable());
      stateListDrawable.addState(StateSet.WILD_CARD, makeDisabledDrawable());
      return stateListDrawable;
    }
  }
}
