/*
 * Wires an AgendaAdapter into a vertical list. Listeners and colors set before the adapter are
 * kept and handed over when it arrives. Selecting a day rebuilds the adapter for that month and
 * scrolls to the day's group row.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolling agenda of a month: its days with their events (see AgendaAdapter).
 */
public class AgendaView extends RecyclerView implements CellView {

    protected AgendaAdapter mAdapter;
    private final LinearLayoutManager linearLayoutManager;
    private CalendarListeners.OnItemClickListener eventClickListener;
    private CalendarListeners.OnItemChangeListener eventChangeListener;
    /**
     * Kept so an adapter set later still receives the colors.
     */
    private int[] colors;

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(linearLayoutManager);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    /**
     * Passes the stored listeners and colors on, so setters and setAdapter may be called in any
     * order.
     */
    public void setAdapter(AgendaAdapter adapter) {
        mAdapter = adapter;
        adapter.setEventClickListener(eventClickListener);
        adapter.setEventChangeListener(eventChangeListener);
        adapter.setColors(colors);
        super.setAdapter(adapter);
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener) {
        eventClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setEventClickListener(listener);
        }
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener) {
        eventChangeListener = listener;
        if (mAdapter != null) {
            mAdapter.setEventChangeListener(listener);
        }
    }

    /**
     * Row backgrounds, used in turn.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        if (mAdapter != null) {
            mAdapter.setColors(colors);
            // Rebinds existing rows so they pick up the new colors.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            // Rebuilds the rows from the event data, not just rebinding them.
            mAdapter.rebuild();
        }
    }

    /**
     * Shows the month of the day and scrolls its title row to the top.
     */
    @Override
    public void setSelectedDay(long timeInMillis) {
        // With no adapter the call is dropped; the day is not remembered for later.
        if (mAdapter == null) {
            return;
        }
        mAdapter.setSelectedDay(timeInMillis);
        int position = mAdapter.getGroupPosition(timeInMillis);
        // A negative position means no group row for that day, so the list stays where it is.
        // Offset 0 puts the row at the very top.
        if (position >= 0) {
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }
}
