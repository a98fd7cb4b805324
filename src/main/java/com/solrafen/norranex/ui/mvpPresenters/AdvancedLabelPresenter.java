/*
 * Configures an advanced label view from its control's settings and theme, then renders text
 * values into it. init sets height, line and shrink behaviour, gravity, opacity, links and
 * selection, then applies the text and background themes, falling back to the app theme when the
 * control has none. init must run before onAttachedView or onOrientationChanged, because those
 * reapply the stored font size, which is zero until the text theme is applied. setValue stores the
 * value under the control's id and shows it, parsing HTML when the control asks for it.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;

import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;
import com.solrafen.norranex.config.themes.common.Border;
import com.solrafen.norranex.config.themes.common.Padding;
import com.solrafen.norranex.config.themes.common.Shadow;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.mvpView.AdvancedLabelViewContract;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SValue;

public class AdvancedLabelPresenter implements LabelPresenter {

    private AdvancedLabel control;
    private SValue value;
    private AdvancedLabelViewContract viewContract;
    private float fontSize;


    public AdvancedLabelPresenter(AdvancedLabel control, AdvancedLabelViewContract view) {
        view.setPresenter(this);
        this.control = control;
        viewContract = view;
    }

    public void init(AppTheme appTheme, double currentScale) {
        // Stays true only if auto height has a non-zero line count (or auto height is off) and
        // neither HTML nor auto link is on; e.g. auto height with 3 lines and no HTML or links
        // gives true, while 0 lines gives false.
        boolean transformationText = true;

        if (control.isAutoHeight()) {
            viewContract.setAutoHeight(true);
            int lines = control.getLines();
            if (lines != 0) {
                viewContract.setMaxLines(lines);
            } else {
                transformationText = false;
            }
        } else if (control.isAutoShrink()) {
            viewContract.setAutoShrink(true);
        }
        transformationText &= !control.isHtml() & !control.isAutoLink();
        viewContract.setTransformationText(transformationText);

        int gravity = getGravity();
        viewContract.setGravity(gravity);

        double opacity = control.getAlpha();
        viewContract.setAlpha((float)opacity);

        if (control.isAutoLink()) {
            // Linkify.ALL turns on detection of every link kind Linkify supports.
            viewContract.setAutoLink(Linkify.ALL);
        }
        if (control.isSharingEnabled()){
            viewContract.setTextIsSelectable(true);
        }
        applyTextLabelTheme(appTheme, currentScale);
        applyBackgroundLabelTheme(appTheme, currentScale);
    }


    private void applyTextLabelTheme(AppTheme appTheme, double currentScale) {
        TextLabelTheme textLabelTheme = control.getTextLabelTheme();
        if (textLabelTheme == null) {
            textLabelTheme = appTheme.getTextLabelTheme();
        }

        // Stored in a field so attach and orientation changes can reapply it; unlike the shadow
        // and padding it is not multiplied by currentScale.
        fontSize = textLabelTheme.getFontSize();
        updateTextSize();

        // Verdana is passed as the second candidate font name.
        Typeface typeface = StylingUtils.getTypeFaceOneOf(textLabelTheme.getFontName(), "Verdana");
        viewContract.setTypeface(typeface);
        int color = textLabelTheme.getColor().getValue();
        viewContract.setTextColor(color);

        Shadow shadow = textLabelTheme.getShadow();
        if (shadow != null) {
            // The shadow radius is fixed at 1 and only the offsets scale; e.g. dx 2 at scale 1.5
            // becomes 3.0.
            viewContract.setShadowLayer(1, (float) (shadow.getDx() * currentScale),
                            (float) (shadow.getDy() * currentScale), shadow.getColor().getValue());

        }

    }

    private void applyBackgroundLabelTheme(AppTheme appTheme, double currentScale) {
        BackgroundLabelTheme backgroundLabelTheme = control.getBackgroundLabelTheme();
        if (backgroundLabelTheme == null) {
            backgroundLabelTheme = appTheme.getBackgroundLabelTheme();
        }
        Drawable drawable = backgroundLabelTheme.getDrawable(currentScale);
        viewContract.setBackground(drawable);

        int left, top, right, bottom;
        left = top = right = bottom = 0;

        Border border = backgroundLabelTheme.getBorder();
        if (border != null) {
            // The border width is added on every side so the padding is measured inside the
            // border.
            left = top = right = bottom = (int)(border.getWidth() * currentScale);
        }

        Padding padding = backgroundLabelTheme.getPadding();
        if (padding != null) {
            // Each part is truncated on its own; e.g. border 2 and left padding 4 at scale 1.5
            // give 3 + 6 = 9.
            left += (int)(padding.getLeft() * currentScale);
            top += (int)(padding.getTop() * currentScale);
            right += (int)(padding.getRight() * currentScale);
            bottom += (int)(padding.getBottom() * currentScale);
        }
        viewContract.setPadding(left, top, right, bottom);
    }

    public void setValue(SValue value) {
        if (value != null) {
            // A null input is replaced by a new value for this control's id, so getValue is
            // non-null after any setValue call.
            this.value = value.clone(getControlId());
        } else {
            this.value = new SValue(getControlId());
        }
        CharSequence textValue = this.value.getTextValue();
        if (control.isHtml()) {
            // Html.fromHtml turns the markup into styled text, which is why transformation text is
            // turned off for HTML labels in init.
            textValue = Html.fromHtml(textValue.toString());
        }

        viewContract.setTextValue(textValue);
    }

    public SValue getValue() {
        return value;
    }

    public String getControlId() {
        return control.getControlId();
    }

    public void onAttachedView() {
        updateTextSize();
    }

    public void onDetachedView() {
    }

    public void setSViewListener(SViewListener sViewListener) {
    }

    public void setViewEnabled(boolean isEnabled) {
    }

    /**
     * Alignment 1 centres, 2 aligns to the end, and any other value, including 0, aligns to the
     * start.
     */
    private int getGravity() {
        int alignment = control.getAlignment();
        int gravity;
        switch (alignment) {
            case 1:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                gravity = Gravity.END;
                break;
            default:
                gravity = Gravity.START;
        }
        return gravity;
    }

    @Override
    public void onOrientationChanged() {
        // With auto shrink on, the size is not reset here, so the view keeps the size it shrank
        // to.
        if (!control.isAutoShrink()) {
            updateTextSize();
        }
    }

    private void updateTextSize() {
        viewContract.setCustomTextSize(fontSize);
    }
}
