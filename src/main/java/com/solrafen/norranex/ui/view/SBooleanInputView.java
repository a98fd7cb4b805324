/*
 * Two-state toggle input built from a BooleanInput config. It holds an SBooleanValue that tracks
 * both the checked state and whether anything has been set. Check changes arrive through
 * onCheckedChanged, which writes into the held value, and toggle() then notifies the input
 * listener and the SViewListener. For the CHECKBOX type, the background becomes a
 * StateListDrawable whose checked and unchecked images are loaded with Glide, reloaded on
 * orientation change and dimmed when disabled. setValue must run before any check change, because
 * onCheckedChanged writes into the held value.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.StateListDrawableTarget;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBooleanValue;

import org.apache.commons.lang3.StringUtils;

public class SBooleanInputView extends ToggleButton
        implements CompoundButton.OnCheckedChangeListener, ViewLifecycleListener, SCanBeChanged, SCanBeCleared, SView<SBooleanValue> {



    private SBooleanValue value;
    private SBooleanValue defaultValue;
    private String controlId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private BooleanInput.BooleanInputType type;
    private UserInputListener userInputListener;

    /**
     * State sets used as keys in the StateListDrawable: the checked attribute selects the yes
     * image, and the negated attribute matches the unchecked state.
     */
    final int[] STATE_YES = {android.R.attr.state_checked};
    final int[] STATE_NO = {-android.R.attr.state_checked};
    private ViewTarget<View, Drawable> yesTarget = null;
    private ViewTarget<View, Drawable> noTarget = null;
    private String yesImageUri = null;
    private String noImageUri = null;

    public SBooleanInputView(Context context) {
        super(context);
        init();
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Invert the state of the view from checked to unchecked, or vice versa
     * and call listeners that value has changed
     *
     * @see #setChecked(boolean)
     */
    @Override
    public void toggle() {
        // super.toggle() goes through setChecked, which fires onCheckedChanged and updates value,
        // so the listeners below already see the new state. Only toggles notify them; setValue
        // calls setChecked directly and does not.
        super.toggle();
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if(sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /**
     * When clicked we want to change state.
     * Android has default animator on buttons. We want to see smooth change between
     * icons. To do this we remove animator from button.
     */
    private void removeAnimator() {
        ViewUtils.clearStateListAnimator(this);
    }

    /**
     * Labels, type and typeface come from config. Image URIs are stored and loaded only for the
     * CHECKBOX type, and loading is skipped when both are blank.
     */
    public static SView createView(Context context, BooleanInput config) {
        SBooleanInputView result = new SBooleanInputView(context);
        result.setControlId(config.getControlId());
        result.setType(config.getType());
        result.setTypeface(
                StylingUtils.getTypeFaceOneOf(config.getCustomFontName()),
                StylingUtils.getStyleByName(config.getCustomFontStyle()));
        result.setLabel(config.getYesLabel(), config.getNoLabel());
        if (config.getType().equals(BooleanInput.BooleanInputType.CHECKBOX)) {
            result.setYesImageUri(config.getYesImage());
            result.setNoImageUri(config.getNoImage());
            result.loadIcon();
        }
        return result;
    }

    private void init() {
        // Padding is cleared and this view registers as its own checked-change listener, so every
        // state change reaches the held value.
        removeAnimator();

        setPadding(0, 0, 0, 0);
        setOnCheckedChangeListener(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Images are reloaded after an orientation change only if at least one URI was set, so
        // toggles without images keep their default background.
        if (((NorranexContext) getContext()).isOrientationChanged() &&
                (noImageUri != null || yesImageUri != null)) {
            loadInnerIcon();
        }
    }

    private void loadIcon() {
        if (StringUtils.isBlank(yesImageUri) && StringUtils.isBlank(noImageUri)) {
            return;
        }
        loadInnerIcon();
    }

    private void loadInnerIcon() {
        // Glide requests for the previous targets are cleared first, before new targets replace
        // them.
        clearTarget();

        // A fresh, empty StateListDrawable becomes the background before the targets are created.
        // Its alpha is set at once so a disabled view starts dimmed.
        setBackground(new StateListDrawable());
        applyBackgroundAlpha();

        noTarget = new StateListDrawableTarget(this, STATE_NO, 128);
        yesTarget = new StateListDrawableTarget(this, STATE_YES, 129);

        // waitForLayout defers the load until the view has a size, so fitCenter scales to real
        // bounds. clearOnDetach releases the request when the view leaves the window.
        GlideApp.with(getContext())
                .asDrawable()
                .fitCenter()
                .load(noImageUri)
                .into(noTarget).waitForLayout().clearOnDetach();

        GlideApp.with(getContext())
                .asDrawable()
                .fitCenter()
                .load(yesImageUri)
                .into(yesTarget).waitForLayout().clearOnDetach();
    }

    private void clearTarget() {
        if (yesTarget != null) {
            GlideApp.with(getContext()).clear(yesTarget);
        }
        if (noTarget != null) {
            GlideApp.with(getContext()).clear(noTarget);
        }
    }

    @Override
    public SBooleanValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBooleanValue value) {
        // The incoming value is stored as the result of clone(getControlId()) and then drives
        // setChecked. An empty value always shows unchecked, whatever its checked flag.
        this.value = value.clone(getControlId());
        boolean empty = this.value.isEmpty();
        setChecked(this.value.isChecked() && !this.value.isEmpty());
        // setChecked may fire onCheckedChanged, which clears the empty flag; keep the original.
        this.value.setEmpty(empty);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is called only on a real change, but background alpha is reapplied for
        // CHECKBOX either way.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
        if (type == BooleanInput.BooleanInputType.CHECKBOX) {
            applyBackgroundAlpha();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void applyBackgroundAlpha() {
        Drawable bg = getBackground();
        // Enabled shows the background fully opaque (255); disabled drops it to 70 of 255, about
        // 27 percent.
        int alpha = isEnabled() ? 255 : 70;
        bg.setAlpha(alpha);
    }

    public SBooleanValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SBooleanValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any check change marks the value non-empty (setValue restores its own empty flag); value
        // must already be set or this throws.
        value.setChecked(isChecked);
        value.setEmpty(false);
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
    public void clear() {
        // setValue keeps the empty flag even when setChecked fires onCheckedChanged.
        setValue(SBooleanValue.createEmpty());
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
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
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabel(String yesText, String noText) {
        // Null labels are replaced with empty strings before being set as the on and off text.
        if (yesText == null) {
            yesText = "";
        }
        setTextOn(yesText);
        if (noText == null) {
            noText = "";
        }
        setTextOff(noText);
    }

    @Override
    public void onDestroyView() {
        // Both listeners are dropped so the destroyed view holds no reference to them.
        if (sViewListener != null) {
            sViewListener = null;
        }
        if(userInputListener != null) {
            userInputListener = null;
        }
    }

    public BooleanInput.BooleanInputType getType() {
        return type;
    }

    public void setType(BooleanInput.BooleanInputType type) {
        this.type = type;
    }

    public void setYesImageUri(String yesImageUri) {
        this.yesImageUri = yesImageUri;
    }

    public void setNoImageUri(String noImageUri) {
        this.noImageUri = noImageUri;
    }
}
