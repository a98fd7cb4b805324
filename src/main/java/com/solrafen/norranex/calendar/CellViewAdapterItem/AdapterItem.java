/*
 * Base for parcelable calendar adapter items that hold a title and a start and end time in epoch
 * milliseconds. The public constructor sets the end to the close of the start's day, so a new item
 * spans from its start time to that day's end. Setters can move either bound afterwards. The
 * Calendar getters build a new Calendar from the stored millis on each call.
 */
package com.solrafen.norranex.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrafen.norranex.calendar.CalendarHelper;

import java.util.Calendar;

public abstract class AdapterItem implements Parcelable {

    String mTitle;
    long mStartTimeMillis;
    long mEndTimeMillis;

    public AdapterItem(String title, long startTimeMillis) {
        mTitle = title;
        mStartTimeMillis = startTimeMillis;
        // The end comes from the start's calendar day through the helper, not from a duration.
        mEndTimeMillis = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(startTimeMillis)).getTimeInMillis();
    }

    /**
     * Title, start time and end time are read back, so any custom end time survives parceling.
     */
    AdapterItem(Parcel in) {
        mTitle = in.readString();
        mStartTimeMillis = in.readLong();
        mEndTimeMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor: title first, then
        // start time, then end time.
        dest.writeString(mTitle);
        dest.writeLong(mStartTimeMillis);
        dest.writeLong(mEndTimeMillis);
    }

    public String getTitle() {
        return mTitle;
    }

    public Calendar getGroupStartTime() {
        return CalendarHelper.getCalendar(mStartTimeMillis);
    }

    public Calendar getGroupEndTime() {
        return CalendarHelper.getCalendar(mEndTimeMillis);
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setStartTime(long date) {
        this.mStartTimeMillis = date;
    }

    public long getStartTimeInMillis() {
        return mStartTimeMillis;
    }

    public Calendar getStartTime() {
        return CalendarHelper.getCalendar(mStartTimeMillis);
    }

    public void setEndTime(long date) {
        this.mEndTimeMillis = date;
    }

    public long getEndTimeInMillis() {
        return mEndTimeMillis;
    }

    public Calendar getEndTime() {
        return CalendarHelper.getCalendar(mEndTimeMillis);
    }
}
