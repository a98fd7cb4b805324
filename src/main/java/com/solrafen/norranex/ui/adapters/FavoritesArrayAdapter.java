/*
 * Lists saved Business entries, showing each one's name and either its first address or, when it
 * has none, its URL, on rows that alternate theme background colors. In deleting mode each row
 * shows a remove icon. Tapping it removes that entry from the backing list, rewrites the
 * "favorites" shared preferences as a count plus one JSON string per remaining entry, and redraws
 * the list.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {

	/**
	 * The holder is stored in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder
    {
        TextView txtTitle;
        TextView txtAddress;
        ImageView imgRemove;
    }
    
	private final Context context;
	private final List<Business> values;
	private Config config;
	/**
	 * This controls the remove icon's visibility, which takes effect on the next getView.
	 */
	private boolean deletingMode = false;

	public FavoritesArrayAdapter(Context context, List<Business> values) {
		super(context, R.layout.favorites_row_layout, values);
		this.context = context;
		this.values = values;
		config = NorranexApplication.getConfig();
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
		final AppTheme appTheme = NorranexApplication.getAppTheme();

		if (convertView == null)
		{
			// Text colors are applied only when a row is inflated. Recycled rows keep the colors
			// they were given then.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.favorites_row_layout, parent, false);

            holder = new ViewHolder();

            holder.txtTitle = (TextView) convertView.findViewById(R.id.favorites_item_title);
            holder.txtTitle.setTextColor(appTheme.getListHeaderColor());
            holder.txtAddress = (TextView) convertView.findViewById(R.id.favorites_item_address);
            holder.txtAddress.setTextColor(appTheme.getListTextColor());
            holder.imgRemove = (ImageView) convertView.findViewById(R.id.img_remove);

            convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// change the row color based on position
		if (position % 2 == 0)
		{
            // Even positions get the list background color and odd positions the alternate color.
            // For example, row 0 is plain and row 1 is alternate.
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListBackgroundColor()));
		}
		else
		{
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
		}
		Business b = values.get(position);
		holder.txtTitle.setText(b.getName());

        if (b.getAddresses().size() > 0) {
            Address a = b.getAddresses().get(0);
            holder.txtAddress.setText(a.toString());
        } else {
            holder.txtAddress.setText(b.getUrl());
        }

        // The position goes into the icon's tag because rows are recycled, so the click handler
        // reads the row's current position at click time.
        holder.imgRemove.setTag(Integer.valueOf(position));

        if (deletingMode) {
            holder.imgRemove.setVisibility(View.VISIBLE);
        } else {
            holder.imgRemove.setVisibility(View.GONE);
        }

        holder.imgRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // values is the same list handed to ArrayAdapter, so removing from it also changes
                // the adapter's count. Remaining entries are then rewritten from key index 0
                // upward. For example, removing index 1 of 3 stores bizcount 2 and rewrites biz0
                // and biz1.
                int tag = Integer.parseInt(v.getTag().toString());
                final SharedPreferences sharedPreferences = PreferenceManager.getSharedPreferences("favorites");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (int i = 0; i < values.size(); i++) {
                    editor.remove("biz" + tag);
                }
                values.remove(tag);
                editor.putInt("bizcount", values.size());

                for (int i = 0; i < values.size(); i++) {
                    editor.putString("biz" + i, values.get(i).getJson());
                }
                // apply stores the edits without blocking the click, and notifyDataSetChanged
                // redraws the shortened list.
                editor.apply();
                notifyDataSetChanged();
            }
        });

		return convertView;
	}

    /**
     * No redraw is triggered here, so the caller must refresh the list to show or hide the icons.
     */
    public void setDeletingMode(boolean deletingMode) {
        this.deletingMode = deletingMode;
    }

    public boolean isDeletingMode() {
        return deletingMode;
    }
}
