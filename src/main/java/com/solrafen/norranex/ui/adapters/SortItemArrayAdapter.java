/*
 * Lists sort options as rows, each with a checkbox that turns the field on or off and a toggle
 * that picks ascending or descending order. The listeners write straight into the SortOption
 * objects of the list passed in. onDrop reorders that same list, so the caller reads the result
 * from getSortOptionList or from its own reference.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.view.draganddrop.DropListener;
import com.solrafen.norranex.ui.view.draganddrop.RemoveListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

public class SortItemArrayAdapter extends ArrayAdapter<SortOption> implements DropListener, RemoveListener {

	private Context context = null;
	private ArrayList<SortOption> sortOptionList = null;
	private DataSource dataSource = null;
	private Config config = null;
	private AdvancedControl advancedControl;

	public SortItemArrayAdapter(Context context, DataSource ds, ArrayList<SortOption> list, AdvancedControl advancedControl) {
		super(context, R.layout.sort_item_layout, list);
		this.context = context;
		this.dataSource = ds;
		this.advancedControl = advancedControl;
		config = NorranexApplication.getConfig();

		sortOptionList = list;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = null;

		Typeface appTypeFaceStyle;


		try {
			appTypeFaceStyle = StylingUtils.getAppTypeFace();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.sort_item_layout, parent, false);
			final SortOption option = sortOptionList.get(position);
			final ToggleButton sortTypeBtn = (ToggleButton) row.findViewById(R.id.sort_item_order);
			sortTypeBtn.setTypeface(appTypeFaceStyle);
			// Each control carries its row position as a tag, and the listeners parse it back to
			// find the SortOption to change.
			sortTypeBtn.setTag(position);
			sortTypeBtn.setTextOn(Utils.getLocalString("sortByAsc", "ASC"));
			sortTypeBtn.setTextOff(Utils.getLocalString("sortByDesc", "DESC"));
			// Only the exact string ASC shows the toggle as checked; any other sort type shows the
			// DESC text.
			sortTypeBtn.setChecked(option.getSortType().equals("ASC"));

			final CheckBox fieldCheckBox = (CheckBox) row.findViewById(R.id.sort_item_field);
			fieldCheckBox.setTypeface(appTypeFaceStyle);
			fieldCheckBox.setTag(position);
			fieldCheckBox.setText(advancedControl.getLocalizedFieldName(dataSource.getFieldById(option.getFieldId())));
			// The context given to the constructor must be a NorranexContext, or this cast throws.
			fieldCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((NorranexContext) context).getNorranexResources().getFontSize(config.getInitTextSize()));
			fieldCheckBox.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
			fieldCheckBox.setChecked(option.isChecked());

			// An unchecked field and its order toggle are dimmed to the lower alpha; the checkbox
			// listener below keeps this in step.
			fieldCheckBox.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.27450982f);
			sortTypeBtn.setAlpha(!fieldCheckBox.isChecked() ? 0.27450982f : 1.0f);

			// Listeners are attached after the initial setChecked calls, so filling the row does
			// not write back into the options.
			sortTypeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SortOption buttonCurOption = sortOptionList.get(Integer.parseInt(buttonView.getTag().toString()));

					// Choosing an order on a disabled field enables it; setChecked fires the
					// checkbox listener, which marks the option checked and restores full alpha.
					if (!fieldCheckBox.isChecked()) {
						fieldCheckBox.setChecked(true);

					}

					buttonCurOption.setSortType(isChecked ? "ASC" : "DESC");
				}
			});

			fieldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SortOption buttonCurOption = sortOptionList.get(Integer.parseInt(buttonView.getTag().toString()));

					buttonCurOption.setChecked(isChecked);

					fieldCheckBox.setAlpha(isChecked ? 1.0f : 0.27450982f);
					sortTypeBtn.setAlpha(!isChecked ? 0.27450982f : 1.0f);
				}
			});

		} catch (Exception e) {
			// Any failure while building the row is logged and the row is returned as it stands,
			// which is null if inflation itself failed.
			Timber.e(e, "On SortItemArrayAdapter(GetView):");
		}

		return row;

	}


	public ArrayList<SortOption> getSortOptionList() {
		return sortOptionList;
	}
	
	@Override
    public void onDrop(int startPosition, int stopPosition) {
		// The removal comes before the insert, so stopPosition counts in the shortened list: with
		// A, B, C, dropping from 0 to 2 leaves B, C after the removal and then gives B, C, A.
		SortOption option  = sortOptionList.get(startPosition);
		sortOptionList.remove(startPosition);
		sortOptionList.add(stopPosition, option);  
		
    }

}
