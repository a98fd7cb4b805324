/*
 * Adapter showing reviews with author name, star rating, text and a localized date, over a list
 * supplied by the caller and shared with the base ArrayAdapter. Recycled rows are reused. Every
 * bind sets the background, name, rating and text, but sets the date only when its string parses.
 * The rating and the date each sit in their own try block, so a bad value affects only that field.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.network.transferobjects.Review;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewArrayAdapter extends ArrayAdapter<Review> {

	 private final Context context;
	 private final List<Review> values;

	 public ReviewArrayAdapter(Context context, List<Review> values) {
	 super(context, R.layout.response_item_layout, values);
	 this.context = context;
	 this.values = values;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
         AppTheme appTheme = NorranexApplication.getAppTheme();

		 LayoutInflater inflater = (LayoutInflater) context
				 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View rowView = convertView;
		 // Only a missing row is inflated; a recycled one is refilled in place.
		 if(rowView == null){
			 rowView = inflater.inflate(R.layout.response_item_layout, parent,false);
		 }

		 // background color
		 if (position % 2 == 0) {
			 ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
		 } else {
			 ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
		 }

	 TextView txtUser = (TextView) rowView.findViewById(R.id.txt_response_item_user);
	 // A review without a user shows an empty name.
	 txtUser.setText(values.get(position).getUser() != null ? values.get(position).getUser().getName() : "");
         txtUser.setTextColor(appTheme.getListHeaderColor());

	 RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.response_item_rating);
	 // The rating arrives as a string. An unparsable or null value is shown as no rating.
	 try
	 {
		 ratingBar.setRating(Float.parseFloat(values.get(position).getRating()));
	 }
	 catch (Exception e)
	 {
		 ratingBar.setRating(0f);
	 }

	 TextView txtText = (TextView) rowView.findViewById(R.id.txt_response_item_text);
	 txtText.setText(values.get(position).getText());
         txtText.setTextColor(appTheme.getListTextColor());

	 // If any step in this block fails, including a null date string, the date view is not
	 // touched, so a recycled row keeps its earlier date text.
	 try
	 {
		 // Parses month/day/year with a 12-hour clock and an AM or PM marker, read as UTC with
		 // English marker names; the single-letter fields accept one or two digits.
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
		 simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 Date date = simpleDateFormat.parse(values.get(position).getDate());
		 String dateText = DateTimeUtils.convertDateToLocalString(date, "datetime");
		 
	     TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
	     txtDate.setText(dateText);
	     txtDate.setTextColor(appTheme.getListTextColor());
	 }
	 catch (Exception e)
	 {
 }
	 
	 return rowView;
	 }
}
