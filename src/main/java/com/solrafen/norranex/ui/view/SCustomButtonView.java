/*
 * A themed Android button that shows either text or a remote image, depending on the control type
 * it is built from. The constructor reads the scale from the NorranexContext; init then picks the
 * button type and theme, and applyTheme sets padding, colors, background and font for text buttons
 * only. setValue routes the value to setText or setIcon and then to setEnabled, which also copies
 * the enabled state and alpha onto an optional linked label. Clicks pass through onClick, which
 * throttles repeats before notifying the SButtonListener, and onDestroyView drops that listener.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.HasLinkedLabel;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.drawable.CustomStateListDrawable;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SCustomButtonView<T extends SImageValue, CONTROL extends Control>
        extends Button
        implements OnClickListener, HasLinkedLabel, ViewLifecycleListener, SClickable, SView<T> {

    /**
     * Multiplier from the NorranexResources applied to theme padding and to the text background
     * drawable; it is 1 only until the constructor overwrites it.
     */
    private double scale = 1;
    private SButtonListener listener;
    private CONTROL control;
    private ButtonTheme theme;
    private SView linkedLabel;
    /**
     * Time of the last accepted click in milliseconds, passed to Utils.canPerformSecondClick; it
     * starts at 0 before any click.
     */
    private long mLastClickTime = 0;
    protected ButtonType buttonType;
    private String controlId;
    protected T value;

    // Url of the image currently shown, so the same icon is not loaded twice
    private String imageUrl = null;

    /**
     * Glide target that wraps the loaded image in a CustomStateListDrawable using MULTIPLY
     * blending, with the press color set on it, and installs it as the view's background.
     */
    private static class DrawableTarget extends ViewTarget<View, Drawable> {
        private int pressedColor;

        DrawableTarget(final View view, final int pressedColor) {
            super(view);
            this.pressedColor = pressedColor;
        }

        @Override
        public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
            final CustomStateListDrawable customStateListDrawable = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);

            // A pressedColor of -1 is treated as unset and replaced by the same fallback color
            // that setIcon uses.
            final int customPressedColor = pressedColor == -1 ? -17664 : pressedColor;
            customStateListDrawable.setPressColor(customPressedColor);

            // Both entries hold the same image, so the pressed look comes from the press color
            // rather than a second image; StateSet.WILD_CARD matches any state.
            customStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, resource);
            customStateListDrawable.addState(StateSet.WILD_CARD, resource);

            view.setBackground(customStateListDrawable);


        }
    }

    public SCustomButtonView(final Context context, final CONTROL control) {
        super(context);
        this.control = control;
        // The context must be a NorranexContext or this cast throws; the scale is read before init
        // and applyTheme because padding depends on it.
        this.scale = ((NorranexContext) context).getNorranexResources().getScale();
        // init must run before applyTheme, because applyTheme branches on buttonType and reads the
        // theme, both of which init sets.
        init();
        applyTheme();
    }

    /**
     * Derives the control id, full-size layout params, button type and theme from the control;
     * only BUTTON_TEXT controls become text buttons, and every other control type becomes an image
     * button.
     */
    protected void init() {
        setControlId(control.getControlId());

        final ViewGroup.LayoutParams par = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(par);

        final ControlType controlType = control.getControlType();
        if (ControlType.BUTTON_TEXT.equals(controlType)) {
            buttonType = ButtonType.TEXT_BUTTON;
        } else {
            buttonType = ButtonType.IMAGE_BUTTON;
        }

        // A control-specific theme is used only for text buttons; image buttons, and text buttons
        // whose control has no theme, use the app-wide button theme.
        if (ButtonType.TEXT_BUTTON.equals(buttonType) && control.getTheme() != null) {
            theme = control.getTheme();
        } else {
            theme = NorranexApplication.getAppTheme().getButtonTheme();
        }

        ViewUtils.clearStateListAnimator(this);

        // Text is kept to one ellipsized line by default; setText later switches to several lines
        // when the text contains newlines.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setClickable(true);
        // The view is its own click listener, so every click passes through the throttle in
        // onClick.
        setOnClickListener(this);
    }

    /**
     * Image buttons get zero padding and keep the background that setIcon installs later; the
     * remaining steps style text buttons only.
     */
    private void applyTheme() {
        if (ButtonType.IMAGE_BUTTON.equals(buttonType)) {
            setPadding(0, 0, 0, 0);
            return;
        }

        setFocusable(false);

        // Theme paddings are multiplied by scale and truncated to whole pixels, e.g. 10 at scale
        // 1.5 gives 15 px, and 7 at scale 1.5 gives 10 px.
        final int paddingHorizontal = (int) (getTheme().getTextPaddingHorizontal() * scale);
        final int paddingVertical = (int) (getTheme().getTextPaddingVertical() * scale);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        setTextColor(getTheme().getTextColor());

        setBackground(getTheme().getBackgroundDrawable(scale));
        // init font
        initFont();
    }

    public CONTROL getControl() {
        return control;
    }

    /**
     * The config font size is converted by NorranexResources and applied in raw pixels, so the
     * TextView adds no further unit conversion. The control's own font wins; otherwise the app
     * theme's global font is used, with Verdana passed as the alternative to getTypeFaceOneOf.
     */
    private void initFont() {
        final Config config = NorranexApplication.getConfig();
        final NorranexContext norranexContext = (NorranexContext) getContext();

        final double fontSize = norranexContext.getNorranexResources().getFontSize(config.getInitTextSize());

        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
        String customFontName = control.getCustomFontName();
        if (customFontName == null) {
            customFontName = NorranexApplication.getAppTheme().getGlobalFont();
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(customFontName, "Verdana"));
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(final String controlId) {
        this.controlId = controlId;
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * The value is stored before rendering, so getValue returns it during the calls below. Image
     * buttons load the path as an icon only when it is non-empty, leaving the previous image in
     * place otherwise; text buttons show the text value. The enabled flag is applied last in both
     * cases.
     */
    @Override
    public void setValue(final T value) {
        this.value = value;

        switch (buttonType) {
            case IMAGE_BUTTON: {
                if (!(value.getPath().isEmpty())) {
                    setIcon(value.getPath());
                }
                break;
            }
            case TEXT_BUTTON:
                setText(value.getTextValue());
                break;
        }

        setViewEnabled(this.value.isEnabled());
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(final boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(final boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Returns early when the state is unchanged, so alpha and clickability change only on a real
     * switch. A disabled button is dimmed to a fixed alpha and made non-clickable; a linked label,
     * when present, receives the same enabled state and alpha.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);

        final float alpha = enabled ? 1f : 0.27450982f;
        setAlpha(alpha);
        setClickable(enabled);

        if (linkedLabel != null) {
            linkedLabel.setViewEnabled(enabled);
            final View linkedLabelView = (View) linkedLabel;
            linkedLabelView.setAlpha(alpha);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Visibility is forwarded to the linked label so both show and hide together; for text buttons
     * this replaces the INVISIBLE that setLinkedLabel applied.
     */
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        if (linkedLabel != null) {
            final View linkedLabelView = (View) linkedLabel;
            linkedLabelView.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(final View v) {
        // Clicks inside the interval allowed by canPerformSecondClick are dropped; the timestamp
        // is only updated for accepted clicks.
        if (!Utils.canPerformSecondClick(mLastClickTime)) {
            return;
        }
        mLastClickTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onSButtonClick(this);
        }
    }

    /**
     * Clearing the listener turns later clicks into no-ops, since onClick checks it for null.
     */
    @Override
    public void onDestroyView() {
        listener = null;
    }

    /**
     * Counts newline characters plus one, and null or empty text counts as one line; e.g.
     * "a\nb\nc" has two newlines and gives 3.
     */
    private int linesInText(final String text) {
        if (StringUtils.isNotEmpty(text)) {
            return 1 + StringUtils.countMatches(text, "\n");
        }
        return 1;
    }

    /**
     * The line count decides single-line mode and the fixed number of lines; each "\n" is then
     * replaced with the system line separator before display.
     */
    public void setText(final String text) {
        final int linesInText = linesInText(text);
        setSingleLine(linesInText == 1);
        setLines(linesInText);
        final String correctText = text.replace("\n", System.getProperty("line.separator"));
        super.setText(correctText);
    }

    /**
     * Skips reloading when the url matches the one already shown. The theme's press color, or the
     * fallback when it is -1, goes to DrawableTarget; waitForLayout holds the request until the
     * view has a size, and clearOnDetach clears the request when the view is detached.
     */
    protected void setIcon(final String url) {
        if (imageUrl != null && imageUrl.equals(url)) {
            return;
        }

        imageUrl = url;
        final int imagePressedColor = getTheme().getPressColor();
        final int pressedColor = imagePressedColor != -1 ? imagePressedColor : -17664;
        GlideApp.with(getContext()).load(url).fitCenter().
                into(new DrawableTarget(this, pressedColor)
                        .waitForLayout()
                        .clearOnDetach()
                );
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    public void setTheme(final ButtonTheme theme) {
        this.theme = theme;
    }

    public SButtonListener getSButtonClickListener() {
        return listener;
    }

    @Override
    public void setSButtonClickListener(final SButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSViewListener(final SViewListener listener) {
    }

    @Override
    public SView getLinkedLabel() {
        return linkedLabel;
    }

    /**
     * Touches on the label are dispatched to this button, so tapping the label presses and clicks
     * the button. Image-button labels copy the button's enabled state, alpha and visibility;
     * text-button labels are hidden with INVISIBLE, which keeps their layout space.
     */
    @Override
    public void setLinkedLabel(final SView linkedLabel) {
        this.linkedLabel = linkedLabel;
        if (linkedLabel != null) {
            ((View) linkedLabel).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    return SCustomButtonView.this.dispatchTouchEvent(motionEvent);
                }
            });
        }

        switch (buttonType) {
            case IMAGE_BUTTON:
                if (linkedLabel != null) {
                    final boolean buttonIsEnabled = isEnabled();
                    linkedLabel.setViewEnabled(buttonIsEnabled);
                    final float alpha = buttonIsEnabled ? 1f : 0.27450982f;

                    View linkedLabelView = (View) linkedLabel;
                    linkedLabelView.setVisibility(getVisibility());
                    linkedLabelView.setAlpha(alpha);
                }
                break;
            case TEXT_BUTTON:
                if (linkedLabel != null) {
                    final View linkedLabelView = (View) linkedLabel;
                    linkedLabelView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Chosen once in init from the control type and used to branch in applyTheme, setValue and
     * setLinkedLabel.
     */
    public enum ButtonType {
        TEXT_BUTTON, IMAGE_BUTTON
    }
}
