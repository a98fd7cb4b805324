/*
 * Shows a single-line text field that cannot take keyboard focus and keeps its value in an
 * AddressInputPresenter instead of in its own text. When the view is enabled, a tap asks the
 * presenter to handle the input through listInputClick. The constructor registers the view with
 * its presenter so the presenter can call back into it. setValue passes the value to the presenter
 * first and then reports it to the SViewListener, and clear uses the same path.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SAddressInputValue;

import org.apache.commons.lang3.StringUtils;

public class SAddressInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SView<SAddressInputValue> {

    private final String TAG = SAddressInputView.class.getSimpleName();
    private UserInputListener userInputListener;

    private AddressInputPresenter presenter;
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Links view and presenter in both directions; the presenter must be non-null here, because
     * setView is called on it before any null check.
     */
    public SAddressInputView(Context context, AddressInputPresenter presenter, String themeName) {
        super(context, themeName);
        this.presenter = presenter;
        presenter.setView(this);
    }

    /**
     * Builds the view from its AddressInput config: text size from the global Config, font and
     * style, control id and required flag. The view is its own click listener and is made
     * non-focusable, so a tap runs onClick rather than starting text entry.
     */
    public static SAddressInputView createView(Context context, AddressInput control,
                                               AddressInputPresenter presenter) {
        Config config = NorranexApplication.getConfig();
        SAddressInputView view = new SAddressInputView(context, presenter, control.getInputThemeName());
        view.setTextSize(config.getInitTextSize());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        view.setControlId(control.getControlId());
        view.setRequired(control.isRequired());
        view.setOnClickListener(view);
        view.setSingleLine();
        view.setFocusable(false);

        String placeHolder = control.getPlaceholder();
        // A null, empty or whitespace-only placeholder leaves the hint unset.
        if (StringUtils.isNotBlank(placeHolder)) {
            view.setHint(placeHolder);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Taps do nothing while the view is disabled or has no presenter.
        if (isViewEnabled() && presenter != null) {
            presenter.listInputClick();
        }
    }

    @Override
    public void clear() {
        // The new value carries only this control id and goes through setValue, so the presenter
        // and the listener both see the reset.
        SAddressInputValue value = new SAddressInputValue(controlId);
        setValue(value);
    }

    @Override
    public SAddressInputValue getValue() {
        // The presenter owns the value, so this returns null when there is no presenter.
        return presenter != null ? presenter.getValue() : null;
    }

    @Override
    public void setValue(SAddressInputValue value) {
        if (presenter != null) {
            presenter.setValue(value);
        }

        // The listener is told even when there is no presenter to store the value.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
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
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
