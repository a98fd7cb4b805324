/*
 * Wraps one row view of the agenda and day lists for RecyclerView, adding nothing to ViewHolder.
 */
package com.solrafen.norranex.calendar.CalendarViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one row of the agenda and day lists.
 */
public class RowViewHolder extends RecyclerView.ViewHolder {

    public RowViewHolder(View itemView) {
        super(itemView);
    }
}
