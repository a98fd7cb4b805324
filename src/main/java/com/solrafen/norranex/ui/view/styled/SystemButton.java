/*
 * A button that styles itself from the app theme when built, with a pressed and normal background
 * coloured by a CustomStateListDrawable and the theme's text colour and font. In the layout editor
 * it keeps light grey, white and black and skips the theme and text size. Its text size is kept
 * unscaled in fontSize and converted on each apply by the NorranexContext reached from the view's
 * context, and is applied again on attach and after orientation changes that the context reports.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Button;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.drawable.CustomStateListDrawable;
import com.solrafen.norranex.utils.StylingUtils;

import timber.log.Timber;

/**
 * Button styled from the app theme, with a pressed and normal background tinted by multiply and a
 * text size scaled by the hosting NorranexContext.
 */
public class SystemButton extends Button {

    /**
     * The unscaled size last given to setCustomTextSize; it stays 0 until that call.
     */
    private float fontSize;

    public SystemButton(final Context context) {
        super(context);

        setTheme();
    }

    public SystemButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setTheme();
    }

    public void setTheme() {
        try {
            int pressColor = Color.LTGRAY;
            int bgColor = Color.WHITE;
            int textColor = Color.BLACK;
            if (!isInEditMode()) {
                AppTheme theme = NorranexApplication.getAppTheme();

                pressColor = theme.getButtonTheme().getPressColor();
                // A white press colour becomes the fixed colour, since a MULTIPLY tint with white
                // leaves the pressed drawable's colours as they are.
                pressColor = pressColor == Color.WHITE ? 0xFFFFBB00 : pressColor;
                bgColor = theme.getButtonTheme().getBackgroundColor();
                textColor = theme.getButtonTheme().getTextColor();

                setCustomTextSize(NorranexApplication.getConfig().getInitTextSize());

                Typeface font = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont(), "Verdana");
                // The style follows the typeface returned, so a bold font is drawn with BOLD and
                // any other with NORMAL.
                setTypeface(font, font.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }

            Drawable normal = getResources().getDrawable(R.drawable.btn_norranex_normal);
            Drawable pressed = getResources().getDrawable(R.drawable.btn_norranex_pressed);

            CustomStateListDrawable sld = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
            sld.setPressColor(pressColor);
            sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
            sld.setNormalColor(bgColor);
            // The wildcard entry matches every state and goes in last, after the pressed entry.
            sld.addState(StateSet.WILD_CARD, normal);

            setTextColor(textColor);

            setBackground(sld);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reapplies the size once attached, when the context conversion is applied again.
        setRawTextSize(fontSize);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        NorranexContext norranexContext = getNorranexContext();
        // The size is recalculated only when the NorranexContext reports an orientation change.
        if (norranexContext != null && norranexContext.isOrientationChanged()) {
            setRawTextSize(fontSize);
        }
    }

    public void setCustomTextSize(float newTextSize) {
        fontSize = newTextSize;
        setRawTextSize(fontSize);
    }

    /**
     * The parameter shadows the field, so the converted size stays local and the field keeps the
     * raw size; repeated calls never scale it twice. Equal pixel sizes skip setTextSize.
     */
    private void setRawTextSize(float fontSize) {
        NorranexContext norranexContext = getNorranexContext();
        if (norranexContext != null) {
            fontSize = norranexContext.getFontSize(fontSize);
        }

        if (fontSize == getTextSize()) {
            return;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Unwraps at most one framework or AppCompat ContextThemeWrapper; a NorranexContext nested
     * deeper gives null.
     */
    private NorranexContext getNorranexContext() {
        Context context = getContext();
        if (!(context instanceof NorranexContext)) {
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else if (context instanceof androidx.appcompat.view.ContextThemeWrapper) {
                context = ((androidx.appcompat.view.ContextThemeWrapper) context).getBaseContext();
            }
        }
        return (context instanceof NorranexContext) ? (NorranexContext) context : null;
    }
}
