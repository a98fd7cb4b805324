/*
 * ArrayAdapter of texts that sets the app's typeface on the closed spinner's row and on every
 * drop-down row, after the base adapter has built or reused each row.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.norranex.utils.StylingUtils;

/**
 * A spinner adapter whose items are written in the app's font.
 */
public class SSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public SSpinnerAdapter(Context context, int resource, CharSequence[] items) {
        super(context, resource, items);
        // Drop-down rows use the platform's standard drop-down layout, while the closed spinner
        // uses the resource passed in.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getDropDownView(position, convertView, parent));
    }

    private View applyFont(View view) {
        // A row whose root is not a TextView is returned unchanged, without the font; a reused row
        // gets the typeface set again each time.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(StylingUtils.getAppTypeFace());
        }
        return view;
    }
}
