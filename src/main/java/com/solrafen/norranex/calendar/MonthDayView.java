package com.solrafen.norranex.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One day cell of the month grid. Days of the neighbouring months are dimmed, today is bold, the
 * selected day is drawn on a coloured background.
 */
public class MonthDayView extends TextView {

    private static final int SELECTED_COLOR = Color.rgb(0x19, 0x76, 0xD2);

    private int dayNumber;
    private int textColor = Color.BLACK;

    public MonthDayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public int getDayNumber() {
        return dayNumber;
    }

    void setDay(int dayNumber, boolean inMonth, boolean today) {
        this.dayNumber = dayNumber;
        setText(String.valueOf(dayNumber));
        setAlpha(inMonth ? 1f : 0.4f);
        setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
    }

    void setDayTextColor(int color) {
        textColor = color;
        if (!isSelected()) {
            setTextColor(color);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
        setTextColor(selected ? Color.WHITE : textColor);
    }
}
