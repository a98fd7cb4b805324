/*
 * Shows categories as rows with a name and an icon. Rows alternate between the theme's list and
 * alternate background colors by position, and use the app typeface and the list header color.
 * Recycled rows are restyled completely on every call.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {
  private final Context context;
  private final List<Category> values;
  private Config config;

  public NearbyCategoryArrayAdapter(Context context, List<Category> values) {
    super(context, R.layout.nearby_category_row_layout, values);
    this.context = context;
    this.values = values;
    config = NorranexApplication.getConfig();
  }

  public View getView(int position, View rowView, ViewGroup parent) {
    // A row is inflated only when the list has no recycled view to offer.
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.nearby_category_row_layout, parent, false);
    }
    AppTheme appTheme = NorranexApplication.getAppTheme();
    // The background is set on every call because a recycled row may come from a position of the
    // other parity. Even positions use the list background and odd positions use the alternate
    // one.
    if (position % 2 == 0) {
      ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
    } else {
      ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
    }
    Typeface appTypeFace = StylingUtils.getAppTypeFace();

    TextView categoryName = (TextView) rowView.findViewById(R.id.nearby_category_name);
    categoryName.setTypeface(appTypeFace);
    ImageView icon = (ImageView) rowView.findViewById(R.id.nearby_category_icon);

    // values is the same list that was handed to the ArrayAdapter superclass.
    String categoryNameText = values.get(position).getName();
    categoryName.setText(categoryNameText);
    categoryName.setTextColor(appTheme.getListHeaderColor());

    String iconImageUrl = values.get(position).getIcon();
    // Glide loads the icon URL into the row's ImageView with the adapter's context.
    GlideApp.with(context).load(iconImageUrl).into(icon);

    return rowView;
  }
}
