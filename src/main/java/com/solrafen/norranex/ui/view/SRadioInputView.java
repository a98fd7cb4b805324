/*
 * Radio-style two-state input: once checked, a tap cannot uncheck it, and the first check updates
 * the stored value and notifies the listener. createView sets the control, its id, its custom font
 * and the yes/no images, then loads the icon.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CompoundButton;

import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SRadioInputValue;

public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {

    private RadioInput control;
    private SRadioInputValue value;

    public SRadioInputView(Context context) {
        super(context);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public static SView createView(Context context, RadioInput control) {
        SRadioInputView view = new SRadioInputView(context);
        view.setFocusable(false);

        view.setControl(control);
        view.setControlId(control.getControlId());

        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        view.setTypeface(typeFace, StylingUtils.getStyleByName(control.getCustomFontStyle()));

        view.setYesImageUri(control.getYesImage());
        view.setNoImageUri(control.getNoImage());
        view.loadIcon();

        return view;
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setValue(SRadioInputValue value) {
        // A null value is ignored, and the previous value stays.
        if (value == null) {
            return;
        }
        this.value = value.clone(getControlId());
        // An empty value always shows as unchecked, whatever its checked flag says.
        setChecked(this.value.isChecked() && !this.value.isEmpty());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // The stored value only ever moves from unchecked to checked here, and value must already
        // be set before any check change.
        if (isChecked && !value.isChecked()) {
            value.setChecked(isChecked);
        }
    }

    @Override
    public void toggle() {
        // A tap on an already-checked button does nothing, so it cannot clear itself, and the
        // listener fires only when the state really changes.
        if (!isChecked()) {
            super.toggle();
            if (sViewListener != null && sViewListener.wantReceive()) {
                sViewListener.onValueChanged(value);
            }
        }
    }

    public RadioInput getControl() {
        return control;
    }

    public void setControl(RadioInput control) {
        this.control = control;
    }
}
