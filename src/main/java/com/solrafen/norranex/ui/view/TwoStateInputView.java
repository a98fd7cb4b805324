/*
 * An abstract checkable control for a two-state value whose checked and unchecked looks can come
 * from two image URIs. loadIcon sets a fresh StateListDrawable as the background and loads each
 * URI through Glide into a target tied to the checked or unchecked state; an orientation change
 * repeats this load. Every change of the checked state, including one made with setChecked,
 * notifies the user input listener. The background is dimmed whenever the view is disabled.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.StateListDrawableTarget;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.STwoStateValue;

import org.apache.commons.lang3.StringUtils;

public abstract class TwoStateInputView<V extends STwoStateValue> extends CompoundButton implements CompoundButton.OnCheckedChangeListener, ViewLifecycleListener, SCanBeChanged, SView<V> {
    protected String controlId;
    protected SViewListener sViewListener = SViewListener.DUMMY;
    protected UserInputListener userInputListener;
    private ViewTarget<View, Drawable> yesTarget = null;
    private ViewTarget<View, Drawable> noTarget = null;

    private String yesImageUri = null;
    private String noImageUri = null;

    public TwoStateInputView(Context context) {
        this(context, null);
    }

    public TwoStateInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoStateInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setPadding(0, 0, 0, 0);
        // The view listens to its own checked changes, which drive onCheckedChanged.
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The background alpha is reapplied so the dimming always follows the enabled state.
        applyBackgroundAlpha();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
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
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // No one is notified when the listener was never set or was cleared by onDestroyView.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    /**
     * The cast assumes the view is always hosted in a NorranexContext; any other context throws
     * ClassCastException. Icons are reloaded only on an orientation change and only if at least
     * one URI was set.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorranexContext context = (NorranexContext) getContext();
        if (!context.isOrientationChanged()) {
            return;
        }

        if (noImageUri != null || yesImageUri != null) {
            loadInnerIcon();
        }
    }

    /**
     * STATE_NO uses the negated attribute, which matches any state that is not checked.
     */
    final int[] STATE_YES = { android.R.attr.state_checked };
    final int[] STATE_NO = { -android.R.attr.state_checked };

    public void loadIcon() {
        if (StringUtils.isBlank(yesImageUri) && StringUtils.isBlank(noImageUri)) {
            return;
        }
        loadInnerIcon();
    }

    private void loadInnerIcon() {
        // Requests from an earlier load are cleared first so their images are not delivered into
        // the new background.
        clearTarget();
        // The background is replaced with an empty StateListDrawable, and its alpha is set to
        // match the enabled state before any image arrives.
        setBackground(new StateListDrawable());
        applyBackgroundAlpha();
        noTarget = new StateListDrawableTarget(this, STATE_NO, 128);
        yesTarget = new StateListDrawableTarget(this, STATE_YES, 129);
        // waitForLayout delays the request until the view has a size for fitCenter to use, and
        // clearOnDetach cancels and clears the request when the view is detached.
        GlideApp.with(getContext())
                .asDrawable()
                .fitCenter()
                .load(noImageUri)
                .into(noTarget)
                .waitForLayout()
                .clearOnDetach();

        GlideApp.with(getContext())
                .asDrawable()
                .fitCenter()
                .load(yesImageUri)
                .into(yesTarget)
                .waitForLayout()
                .clearOnDetach();
    }

    private void applyBackgroundAlpha() {
        Drawable background = getBackground();
        if (background != null) {
            // Full opacity is 255 when enabled; a disabled view shows the background at 70 of 255,
            // about 27 percent.
            background.setAlpha(isEnabled() ? 255 : 70);
        }
    }

    @Override
    public void onDestroyView() {
        // After this, sViewListener is null rather than the DUMMY default, and checked changes
        // notify no one.
        if (sViewListener != null) {
            sViewListener = null;
        }
        if (userInputListener != null) {
            userInputListener = null;
        }
    }

    private void clearTarget() {
        if (yesTarget != null) {
            GlideApp.with(getContext()).clear(yesTarget);
        }

        if (noTarget != null) {
            GlideApp.with(getContext()).clear(noTarget);
        }
    }

    public String getYesImageUri() {
        return yesImageUri;
    }

    /**
     * Setting a URI does not load anything; loadIcon must be called afterwards to show the image.
     */
    public void setYesImageUri(String yesImageUri) {
        this.yesImageUri = yesImageUri;
    }

    public String getNoImageUri() {
        return noImageUri;
    }

    public void setNoImageUri(String noImageUri) {
        this.noImageUri = noImageUri;
    }
}
