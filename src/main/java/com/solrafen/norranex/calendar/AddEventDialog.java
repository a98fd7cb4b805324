/*
 * Builds the event dialog's views in code on each show, from fields that persist between shows.
 * start and end are Calendar instances that the pickers change in place. Both buttons run the same
 * clamp, then relabel. The listener is read when a button is clicked, so it can be set after show.
 */
package com.solrafen.norranex.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

/**
 * Dialog to enter or change an event: title, description, start and end. Start and end are
 * picked as a date, then a time; an end before the start is moved to the start. Ok passes the
 * entered values to the edit listener's onSave, Cancel to its onCancel.
 */
public class AddEventDialog {

    private final Context context;
    private final String okText;
    private final String cancelText;
    /**
     * May stay null; both buttons then close the dialog without reporting.
     */
    private CalendarListeners.OnEditEventListener onEditListener;

    /**
     * Defaults are empty text and the current time for both start and end, until updateData is
     * called.
     */
    private String title = "";
    private String description = "";
    /**
     * These two Calendars outlive a single show. Picker changes stay in them even when the dialog
     * is cancelled, so the next show and onCancel both see the changed times.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private boolean editable = true;

    private AddEventDialog(Builder builder) {
        this.context = builder.context;
        this.okText = builder.okText;
        this.cancelText = builder.cancelText;
    }

    public void setOnEditListener(CalendarListeners.OnEditEventListener onEditListener) {
        this.onEditListener = onEditListener;
    }

    /**
     * The values the dialog shows next; with editable false they are shown but cannot be changed.
     */
    public void updateData(String title, String description, long timeInMillisStart, long timeInMillisEnd, boolean editable) {
        // Null becomes "" so the text fields always get a string.
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.start.setTimeInMillis(timeInMillisStart);
        this.end.setTimeInMillis(timeInMillisEnd);
        this.editable = editable;
    }

    public void show() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, for example 32 at density 2.0. The bottom padding is 0.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);

        final EditText titleInput = new EditText(context);
        titleInput.setHint("Title");
        titleInput.setText(title);
        // Disabled inputs keep showing their text, which is how a read-only event is displayed.
        titleInput.setEnabled(editable);
        content.addView(titleInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText descriptionInput = new EditText(context);
        descriptionInput.setHint("Description");
        descriptionInput.setText(description);
        descriptionInput.setEnabled(editable);
        content.addView(descriptionInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Button startButton = new Button(context);
        final Button endButton = new Button(context);
        startButton.setEnabled(editable);
        endButton.setEnabled(editable);
        content.addView(startButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(endButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Labels the buttons before any pick, using the current start and end.
        showTimes(startButton, endButton);
        startButton.setOnClickListener(v -> pickDateTime(start, () -> {
            // Moving the start past the end drags the end along. For example, moving start from
            // 10:00 to 15:00 with end at 12:00 sets end to 15:00, giving a zero-length event.
            if (end.before(start)) {
                end.setTimeInMillis(start.getTimeInMillis());
            }
            showTimes(startButton, endButton);
        }));
        endButton.setOnClickListener(v -> pickDateTime(end, () -> {
            // An end picked before the start is reset to the start, so end is never earlier than
            // start after a pick.
            if (end.before(start)) {
                end.setTimeInMillis(start.getTimeInMillis());
            }
            showTimes(startButton, endButton);
        }));

        new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is stored back into the fields, so a later show
                        // displays it again.
                        title = titleInput.getText().toString();
                        description = descriptionInput.getText().toString();
                        if (onEditListener != null) {
                            onEditListener.onSave(title, description, start.getTimeInMillis(), end.getTimeInMillis());
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onEditListener != null) {
                            // Reports the text as it stands at cancel, but does not store it, so
                            // the next show shows the old title and description.
                            onEditListener.onCancel(titleInput.getText().toString(), descriptionInput.getText().toString(),
                                    start.getTimeInMillis(), end.getTimeInMillis());
                        }
                    }
                })
                .show();
    }

    private void showTimes(Button startButton, Button endButton) {
        startButton.setText(format(start));
        endButton.setText(format(end));
    }

    private String format(Calendar calendar) {
        // Date, then a space, then time, both in the device's locale and 12/24-hour setting.
        return DateFormat.getDateFormat(context).format(calendar.getTime()) + " "
                + DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /**
     * Opens a date picker, then a time picker seeded from the same calendar. The calendar changes
     * only once a time is chosen, so cancelling either picker leaves it and the labels untouched.
     */
    private void pickDateTime(final Calendar calendar, final Runnable onPicked) {
        new DatePickerDialog(context, (datePicker, year, month, day) -> {
            new TimePickerDialog(context, (timePicker, hour, minute) -> {
                // Month is 0-based in both DatePickerDialog and Calendar, so it passes through
                // unchanged. Seconds and milliseconds are zeroed, so picked times fall on whole
                // minutes.
                calendar.set(year, month, day, hour, minute, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                onPicked.run();
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(context)).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Defaults are "Ok" and "Cancel". create copies the texts, so later builder changes don't
     * reach an existing dialog.
     */
    public static class Builder {
        private final Context context;
        private String okText = "Ok";
        private String cancelText = "Cancel";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public AddEventDialog create() {
            return new AddEventDialog(this);
        }
    }
}
