/*
 * An SEditTextView that holds an SCalendarValue and changes it only through picker dialogs. A tap
 * copies the current value's time into a fresh Calendar and opens the date or time picker that the
 * data type calls for; a DATETIME pick chains the date picker into the time picker. onChosen
 * writes the result into the value, stores it as a clone, sets the text, then notifies the
 * user-input listener and then the SViewListener. clear marks the value empty and notifies only
 * the SViewListener. Visibility and enabled state are mirrored into the value.
 */
package com.solrafen.norranex.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalendarValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Date and time input: the text can't be typed, a tap opens the date picker, then the time picker,
 * as the data type asks (DATE: date only, TIME and FULL_TIME: time only, DATETIME: both).
 */
public class SDateInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SView<SCalendarValue> {

    /**
     * Starts as the DUMMY listener; notifySViewListener also tolerates null and checks wantReceive
     * before each call.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * DATETIME by default, so a view whose type is never set asks for the date and then the time.
     */
    private DataType dataType = DataType.DATETIME;
    /**
     * Null until the first setValue or pick; once set, it is always a clone that this view owns.
     */
    private SCalendarValue value;

    public SDateInputView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Builds a view from its config: id, required flag, data type, optional placeholder,
     * start-aligned text in the app typeface, and the view itself as its own click listener.
     */
    public static SDateInputView createView(Context context, DatetimeInput input) {
        SDateInputView view = new SDateInputView(context, input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setRequired(input.isRequired());
        view.setDataType(input.getFormat());
        if (StringUtils.isNotBlank(input.getPlaceHolder())) {
            view.setHint(input.getPlaceHolder());
        }
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTypeface(StylingUtils.getAppTypeFace());
        // The text is only set through the pickers.
        view.setInputType(InputType.TYPE_NULL);
        // Not focusable, so the view takes no focus and taps go to onClick.
        view.setFocusable(false);
        view.setOnClickListener(view);
        return view;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public SCalendarValue getValue() {
        return value;
    }

    /**
     * Stores a clone, so later changes to the caller's object don't reach this view.
     */
    @Override
    public void setValue(SCalendarValue value) {
        // value must not be null; the text shown is the clone's text value.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
    }

    @Override
    public void onClick(View v) {
        // A disabled view ignores taps, whether it was disabled as an Android view or through
        // setViewEnabled.
        if (!isEnabled() || !isViewEnabled()) {
            return;
        }
        final Calendar calendar = Calendar.getInstance();
        // The time is copied rather than the Calendar, so cancelling a picker leaves the stored
        // value untouched. With no value, an empty value or no calendar, the pickers start at the
        // current time.
        if (value != null && !value.isEmpty() && value.getCalendar() != null) {
            calendar.setTime(value.getCalendar().getTime());
        }
        // Only TIME and FULL_TIME skip the date picker; every other type, DATE and DATETIME
        // included, starts with it.
        if (DataType.TIME.equals(dataType) || DataType.FULL_TIME.equals(dataType)) {
            chooseTime(calendar);
        } else {
            chooseDate(calendar);
        }
    }

    private void chooseDate(final Calendar calendar) {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (picker, year, month, dayOfMonth) -> {
            // Sets only year, month and day; hour and minute keep what the calendar had until the
            // time picker runs.
            calendar.set(year, month, dayOfMonth);
            // DATE ends here; any other type goes on to the time picker with the same Calendar.
            if (DataType.DATE.equals(dataType)) {
                onChosen(calendar);
            } else {
                chooseTime(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void chooseTime(final Calendar calendar) {
        TimePickerDialog dialog = new TimePickerDialog(getContext(), (picker, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed, e.g. picking 14:05 gives 14:05:00; milliseconds are not reset.
            calendar.set(Calendar.SECOND, 0);
            onChosen(calendar);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        dialog.show();
    }

    private void onChosen(Calendar calendar) {
        // Reuses the held clone when there is one, so its visibility and enabled flags carry over;
        // otherwise a new value of the current data type is created.
        SCalendarValue newValue = value != null ? value : new SCalendarValue(dataType);
        newValue.setFormat(dataType);
        newValue.setCalendar(calendar);
        newValue.setEmpty(false);
        newValue.setDefault(false);
        // setValue clones newValue again, so the stored value is a new object after each pick.
        setValue(newValue);
        // listener is the user-input listener inherited from the parent class; it is told before
        // the SViewListener.
        if (listener != null) {
            listener.onUserInput();
        }
        notifySViewListener();
    }

    private void notifySViewListener() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /**
     * A view that has no value yet gets an empty one.
     */
    @Override
    public void clear() {
        SCalendarValue value = getValue();
        if (value == null) {
            value = new SCalendarValue(dataType);
        }
        // Clearing tells only the SViewListener, never the user-input listener.
        value.setEmpty(true);
        setValue(value);
        notifySViewListener();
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        // Visibility and enabled state are copied into the value so they travel with it; with no
        // value yet, they are not recorded.
        if (value != null) {
            value.setVisible(visible);
        }
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled);
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }
}
