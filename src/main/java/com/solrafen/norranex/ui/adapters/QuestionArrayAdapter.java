/*
 * Adapter that feeds a list of community questions into a list view, one row per question with
 * author name, text, date and response count. It keeps its own list in values instead of the base
 * adapter's storage, so getCount and getItem are overridden to read that list. Only addQuestions
 * and setQuestions change what is shown. Rows alternate between two theme background colors and
 * take the app typeface on every bind.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

	private final Context context;
	/**
	 * Backing list for every row. It starts empty and is filled only through addQuestions or
	 * setQuestions; items added through the base ArrayAdapter methods would not be counted by
	 * getCount.
	 */
	private final List<CommunityQuestion> values;
	private Config config;

	public QuestionArrayAdapter(Context context) {
		super(context, R.layout.question_item_layout);
		this.context = context;
		this.values = new ArrayList<CommunityQuestion>();
		config = NorranexApplication.getConfig();
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppTheme appTheme = NorranexApplication.getAppTheme();
		View rowView = convertView;
		// A recycled row is reused as is, and every field is rewritten below, so a successful bind
		// leaves no text from the previous question.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.question_item_layout, parent, false);
		}

		// background color
		if (position % 2 == 0) {
			ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
		} else {
			ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
		}

		// Any exception while filling the row is logged and the
		// row is still returned with whatever was set before the failure.
		try {
			Typeface appTypeFace = StylingUtils.getAppTypeFace();
			CommunityQuestion question = values.get(position);

			TextView txtUser = (TextView) rowView.findViewById(R.id.txt_question_item_user);
			// A question without a user shows an empty name instead of failing.
			txtUser.setText(question.getUser() != null ? question.getUser().getName() : "");
			txtUser.setTextColor(appTheme.getListHeaderColor());
			txtUser.setTypeface(appTypeFace);

			TextView txtText = (TextView) rowView.findViewById(R.id.txt_question_item_text);
			txtText.setText(question.getText());
			int listTextColor = appTheme.getListTextColor();
			txtText.setTextColor(listTextColor);
			txtText.setTypeface(appTypeFace);

			TextView txtDate = (TextView) rowView.findViewById(R.id.txt_question_item_date);
			txtDate.setText(question.getDate());
			txtDate.setTextColor(listTextColor);
			txtDate.setTypeface(appTypeFace);

			TextView txtResponses = (TextView) rowView.findViewById(R.id.txt_question_item_responses);
			// Built from the localized header, a colon and a space, then the total, so a total of
			// 4 makes the text end in ": 4".
			txtResponses.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + question.getResponseTotal());
			txtResponses.setTextColor(listTextColor);
			txtResponses.setTypeface(appTypeFace);

		} catch (Exception e) {
			Timber.e(e, "Error on questions getView");
		}

		return rowView;
	}

	@Override
	public CommunityQuestion getItem(int position) {
		return values.get(position);
	}

	/**
	 * Appends after the rows already shown and signals a data change so the list redraws.
	 */
	public void addQuestions(List<CommunityQuestion> communityQuestions) {
		this.values.addAll(communityQuestions);
		notifyDataSetChanged();
	}

	/**
	 * Replaces every row with the given list; notifyDataSetInvalidated tells the list view the old
	 * data is no longer valid, not merely changed.
	 */
	public void setQuestions(List<CommunityQuestion> communityQuestions) {
		this.values.clear();
		this.values.addAll(communityQuestions);
		notifyDataSetInvalidated();
	}

}
