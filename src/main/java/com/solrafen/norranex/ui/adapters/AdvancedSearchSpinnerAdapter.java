/*
 * Adapter for a spinner of search conditions. ArrayAdapter inflates the rows from the given
 * resource, and both the closed view and the drop-down rows pass through showCondition so they
 * look alike.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.utils.StylingUtils;

/**
 * Spinner of the search conditions of an advanced search field, each shown by its localized
 * operator in the app's font.
 */
public class AdvancedSearchSpinnerAdapter extends ArrayAdapter<AdvancedSearchCondition> {

    public AdvancedSearchSpinnerAdapter(Context context, int resource, AdvancedSearchCondition[] conditions) {
        super(context, resource, conditions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showCondition(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showCondition(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Replaces the text ArrayAdapter set from toString with the condition's operator label and
     * applies the app typeface. A row that is not a TextView comes back unchanged.
     */
    private View showCondition(View view, int position) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(getItem(position).getOperatorUI());
            textView.setTypeface(StylingUtils.getAppTypeFace());
        }
        return view;
    }
}
