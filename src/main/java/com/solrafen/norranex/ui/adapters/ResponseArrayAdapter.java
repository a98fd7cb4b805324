/*
 * Adapter showing community responses, one row each with author name, text and date, over a list
 * passed in by the caller. The same list goes to the base ArrayAdapter and is kept in values, so
 * rows read the caller's list directly. Each call inflates a new row, colors it by position parity
 * and applies the theme colors and app typeface.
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
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {

	 private final Context context;
	 private final List<CommunityResponse> values;
	 private Config config;

	 public ResponseArrayAdapter(Context context, List<CommunityResponse> values) {
	 super(context, R.layout.response_item_layout, values);
	 this.context = context;
	 // Held by reference, so changes the caller makes to the list appear on the next bind once the
	 // adapter is notified.
	 this.values = values;
		config = NorranexApplication.getConfig();

	 }

	 @Override

	 public View getView(int position, View convertView, ViewGroup parent) {
	 LayoutInflater inflater = (LayoutInflater) context
	 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 View rowView = inflater.inflate(R.layout.response_item_layout, parent,
	 false);

     AppTheme appTheme = NorranexApplication.getAppTheme();
     // background color
     if (position % 2 == 0) {
         ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
     } else {
		    ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
	    }

	 CommunityResponse response = values.get(position);
	 Typeface appTypeFace = StylingUtils.getAppTypeFace();


	 TextView txtUser = (TextView) rowView.findViewById(R.id.txt_response_item_user);
	 // A response without a user shows an empty name.
	 txtUser.setText(response.getUser() != null ? response.getUser().getName() : "");
		txtUser.setTextColor(appTheme.getListHeaderColor());
		txtUser.setTypeface(appTypeFace);

	 TextView txtText = (TextView) rowView.findViewById(R.id.txt_response_item_text);
	 txtText.setText(response.getText());
		txtText.setTextColor(appTheme.getListTextColor());
		txtText.setTypeface(appTypeFace);

	 TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
	 txtDate.setText(response.getDate());
		// Date and text share the list text color; only the user name uses the header color.
		txtDate.setTextColor(appTheme.getListTextColor());
		txtDate.setTypeface(appTypeFace);

	 return rowView;
	 }
}
