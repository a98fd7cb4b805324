/*
 * Binds a calendar group title row: it looks up the title text view once and keeps it for reuse.
 */
package com.solrafen.norranex.calendar.CalendarViewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.text.AllCapsTransformationMethod;

import com.solrafen.norranex.calendar.R;

/** The view holder for a group title row. */
public class GroupViewHolder extends RowViewHolder {
	final TextView textView;

	public GroupViewHolder(View view) {
		super(view);
		textView = (TextView) view.findViewById(R.id.text_view_title);
		// Capitals are applied only at display time, so the text set on the view keeps its own
		// case.
		textView.setTransformationMethod(new AllCapsTransformationMethod(textView.getContext()));
	}

	public TextView getTextView() {
		return textView;
	}
}
