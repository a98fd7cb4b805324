/*
 * Shows businesses as rows with a title, the first address and a logo. When a business has
 * addresses and a positive distance, the title gains a distance suffix in metres or kilometres, or
 * in yards or miles, depending on the app's distance units. Rows use two view types by position
 * parity, so the background color set when a row is inflated stays correct when that row is
 * recycled.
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
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

import timber.log.Timber;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {
  private final Context context;
  private final List<Business> values;
  private Config config;

  public NearbyListArrayAdapter(Context context, List<Business> values) {
    super(context, R.layout.nearby_row_layout, values);
    this.context = context;
    this.values = values;
    config = NorranexApplication.getConfig();
  }

  @Override
  public int getItemViewType(int position) {
    // Even positions are type 0 and odd positions are type 1. The list recycles a row only into a
    // position of the same type, which is why the background is set only at inflation.
    return position % 2;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  public View getView(int position, View rowView, ViewGroup parent) {
    AppTheme appTheme = NorranexApplication.getAppTheme();
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.nearby_row_layout, parent, false);
      if (position % 2 == 0) {
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
      } else {
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
      }
    }

    Typeface appTypeFace = StylingUtils.getAppTypeFace();

    TextView title = (TextView) rowView.findViewById(R.id.nearby_item_title);
    title.setTextColor(appTheme.getListHeaderColor());
    title.setTypeface(appTypeFace);

    TextView address = (TextView) rowView.findViewById(R.id.nearby_item_address);
    address.setTextColor(appTheme.getListTextColor());
    address.setTypeface(appTypeFace);

    String titleText = values.get(position).getName();

    // The distance is added only when the business has at least one address. Any exception thrown
    // here, such as from a null address list, is logged, and the title is then shown without a
    // distance.
    try {
      if (values.get(position).getAddresses().size() > 0) {

        double distanceKm = values.get(position).getDistance();
        // A distance of zero or less adds no suffix.
        if (distanceKm > 0.0d) {
          NorranexApplication app = NorranexApplication.getInstance();
          String unitsText;
          // Only the exact string "Kilometers" selects metric units; every other value falls
          // through to miles.
          if ("Kilometers".equals(app.getDistanceUnits())) {
            // Below 1 km the distance is shown in whole metres. From 1 km upward it is rounded
            // with Math.round, so 2.5 km becomes "3 km".
            if (distanceKm < 1) {
              long distM = Math.round(DistanceUtils.km2m(distanceKm));
              // The non-breaking space keeps the number and its unit on the same line.
              unitsText = distM + "\u00a0m";
            } else {
              long distKm = Math.round(distanceKm);
              unitsText = distKm + "\u00a0km";
            }
          } else { //miles
            double distMi = DistanceUtils.km2mi(distanceKm);
            // Below 1 mile the distance is shown in whole yards; otherwise it is rounded miles, so
            // 1.4 mi becomes "1 mi".
            if (distMi < 1) {
              long distYd = Math.round(DistanceUtils.mi2yd(distMi));
              unitsText = distYd + "\u00a0yd";
            } else {
              long roundedMi = Math.round(distMi);
              unitsText = roundedMi + "\u00a0mi";
            }
          }
          // The suffix goes in parentheses after the name, for example "Cafe (3 km)".
          titleText += String.format(" (%s)", unitsText);
        }
      }
    } catch (Exception e) {
      Timber.e(e, "On get business distance");
    }

    title.setText(titleText);
    // Shows an empty string when the address list is null or empty; otherwise it shows the first
    // address's toString.
    address.setText((values.get(position).getAddresses() == null) || (values.get(position).getAddresses().isEmpty()) ? "" : values.get(position).getAddresses().get(0).toString());

    String logo = values.get(position).getLogo();
    ImageView imgViewLogo = (ImageView) rowView.findViewById(R.id.img_business_logo);
    // With a non-empty logo, the placeholder background left over from a recycled row is removed
    // before loading. Otherwise any pending Glide load is cleared and the placeholder is shown as
    // the background.
    if (logo.length() > 0) {
      imgViewLogo.setBackgroundResource(0);
      GlideApp.with(context).load(logo).into(imgViewLogo);
    } else {
      GlideApp.with(context).clear(imgViewLogo);
      imgViewLogo.setImageDrawable(null);
      imgViewLogo.setBackgroundResource(R.drawable.search_result_icon);
    }

    return rowView;
  }
}
