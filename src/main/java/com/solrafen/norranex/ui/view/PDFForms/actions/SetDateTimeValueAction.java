/*
 * Fills a date, time or date-time field through the platform picker dialogs, chaining a date
 * picker into a time picker when both parts are needed. A shared Calendar starts from the field's
 * current value, and each picker writes its parts into it. Two flags track which parts have been
 * chosen in the current run. When every needed part is chosen, notifyChosen formats the calendar
 * as a local string and reports it to the field listener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SetDateTimeValueAction extends SetItemValueAction {
    private Context context;
    /**
     * Holds the value being edited across both dialogs. It is set from the field only in the
     * constructor, so a later run on the same instance starts from the last choice.
     */
    private Calendar calendar;
    /**
     * These flags are reset at the start of each run; notifyChosen compares them with the two need
     * flags.
     */
    private boolean isDateChosen = false;
    private boolean isTimeChosen = false;
    private boolean needChooseDate = false;
    private boolean needChooseTime = false;

    public SetDateTimeValueAction(Context context, String title, PdfField fieldOptions, boolean needChooseDate, boolean needChooseTime) {
        super(title, fieldOptions);

        this.needChooseDate = needChooseDate;
        this.needChooseTime = needChooseTime;
        calendar = Calendar.getInstance();
        this.context = context;
        initCalendar();
    }

    private void initCalendar() {
        // With neither need flag set the type is "time"; date only gives "date", and both give
        // "datetime".
        String type = needChooseDate && needChooseTime ? "datetime" : needChooseDate ? "date" : "time";

        Date date = DateTimeUtils.localStringToDate(getItemOptions().value, type);
        // If parsing returns null, the calendar keeps the current moment from
        // Calendar.getInstance().
        if (date != null) {
            calendar.setTime(date);
        }
    }

    @Override
    public int getIcon() {
        if (needChooseDate && needChooseTime) {
            return R.drawable.datetime;
        } else if (needChooseDate) {
            return R.drawable.date;
        } else if (needChooseTime) {
            return R.drawable.time;
        } else {
            return R.drawable.datetime;
        }
    }

    public void notifyChosen() {
        // Acts only once the date step matches what is needed, then either reports the value or
        // opens the time picker. With both parts needed: after the date, isDateChosen is true and
        // isTimeChosen false, so chooseTime runs; after the time, both match and the value is
        // reported.
        if (needChooseDate == isDateChosen) {
            if (needChooseTime == isTimeChosen) {

                // DATETIME is the default, so it also covers the case where neither part is
                // needed.
                DataType type = DataType.DATETIME;
                if (needChooseDate && needChooseTime) {
                    type = DataType.DATETIME;
                } else if (needChooseDate) {
                    type = DataType.DATE;
                } else if (needChooseTime) {
                    type = DataType.TIME;
                }
                notifyValueChanged(DateTimeUtils.convertDateToLocalString(calendar.getTime(), type));
            } else {
                chooseTime();
            }
        }
    }

    @Override
    public void run() {
        isDateChosen = false;
        isTimeChosen = false;
        // With neither need flag set, run does nothing.
        if (needChooseDate) {
            chooseDate();
        } else if (needChooseTime) {
            chooseTime();
        }
    }

    private void chooseDate() {
        // No date listener is passed because the values are read in the Done button handler.
        // Cancelling leaves the calendar and flags as they were, so nothing is reported.
        final DatePickerDialog dialog = new DatePickerDialog(context, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("doneButton", "Done"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DatePicker picker = ((DatePickerDialog) dialogInterface).getDatePicker();
                calendar.set(Calendar.YEAR, picker.getYear());
                // Picker months and Calendar.MONTH are both zero-based, so the month is copied
                // without adjustment.
                calendar.set(Calendar.MONTH, picker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                isDateChosen = true;
                notifyChosen();
            }
        });
        dialog.show();
    }

    private void chooseTime() {
        // The picker reports and expects hours in 24-hour form
        final TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                // This callback runs only when the user confirms a time, so cancelling reports
                // nothing.
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minutes);
                isTimeChosen = true;
                notifyChosen();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        dialog.show();
    }
}
