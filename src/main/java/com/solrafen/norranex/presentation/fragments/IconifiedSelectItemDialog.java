/*
 * Shows a dialog listing titles, each drawn beside a tinted icon inside a colored circle, and
 * reports the tapped position to the host activity. Builder packs titles, icon resource ids,
 * colors, title and cancelable flag into the fragment's argument Bundle under string keys, and
 * onCreateDialog reads them back under the same keys, so both sides must change together.
 * ItemsAdapter pairs titles and icons by list position, and a click passes that position to the
 * activity, which must implement ItemChoosingListener.
 */
package com.solrafen.norranex.presentation.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.presentation.ColoredCircleDrawable;

import java.util.ArrayList;

/**
 * Dialog with list of items, each item has icon
 */

public class IconifiedSelectItemDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments exist only when the fragment was made through Builder.build or given its own
        // Bundle; without them the dialog cannot be built and creation fails at once.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Start arguments must be specified");
        }
        ArrayList<String> items = args.getStringArrayList("ITEM_TITLES");
        ArrayList<Integer> icons = args.getIntegerArrayList("ITEM_ICONS");
        // These defaults apply only when a key is absent; with no ITEM_ICON_COLOR the value -1 is
        // the ARGB int 0xFFFFFFFF, so icons would be tinted opaque white.
        int iconBackgroundColor = args.getInt("ITEM_ICON_BACKGROUND", 0);
        int iconColor = args.getInt("ITEM_ICON_COLOR", -1);
        String title = args.getString("DIALOG_TITLE");
        boolean cancelable = args.getBoolean("cancelable", false);
        // Cancelable is applied to the fragment and to the AlertDialog below, so Back and outside
        // taps behave the same on both.
        setCancelable(cancelable);

        // Icons and titles are read by the same position, so the two lists must be the same
        // length, which Builder.build checks.
        ListAdapter listAdapter = new ItemsAdapter(getActivity(), iconColor, iconBackgroundColor, icons, items);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, the same index used into the titles
                        // and icons lists.
                        onItemChosenSelected(which);
                    }
                })
                .setCancelable(cancelable)
                .create();
    }

    private void onItemChosenSelected(int itemIndex) {
        FragmentActivity activity = getActivity();
        // The host check runs only when an item is tapped, so a host that does not implement the
        // interface still shows the dialog and fails on the first click.
        if (!(activity instanceof ItemChoosingListener)) {
            throw new ClassCastException("Activity must implement ItemChoosingListenr");
        }
        ((ItemChoosingListener) activity).onItemChosen(itemIndex);
    }

    /**
     * Implemented by the host activity to receive the zero-based position of the chosen item.
     */
    public interface ItemChoosingListener {
        void onItemChosen(int itemIndex);
    }

    /**
     * Reuses the stock select-dialog row for text and adds a composite icon on its left edge.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final ArrayList<String> titles;
        private final int iconColor;
        private int iconBackground;
        private ArrayList<Integer> icons;

        public ItemsAdapter(Context context, int iconColor, int backgroundColor, ArrayList<Integer> icons, ArrayList<String> titles) {
            // The platform select_dialog_item row has a TextView as its root, which the cast in
            // getView relies on; the superclass fills its text from titles.
            super(context, android.R.layout.select_dialog_item, titles);
            this.context = context;
            this.iconColor = iconColor;
            this.iconBackground = backgroundColor;
            this.icons = icons;
            this.titles = titles;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // A null entry resolves to resource id 0 rather than an id from the list.
            Integer itemIcon = icons.get(position);
            Context viewContext = view.getContext();
            Drawable drawable = ContextCompat.getDrawable(viewContext, itemIcon != null ? itemIcon : 0);
            Drawable wrapped = DrawableCompat.wrap(drawable);
            // A color of 0 leaves the icon untinted; any other value, including the -1 default,
            // tints the wrapped copy.
            if (iconColor != 0) {
                DrawableCompat.setTint(wrapped, iconColor);
            }
            // The circle is filled with iconBackground and the tinted icon is drawn inside it.
            ColoredCircleDrawable coloredDrawable = new ColoredCircleDrawable(iconBackground, wrapped);
            int iconSize = viewContext.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_size);
            int iconInnerPadding = viewContext.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_inner_padding);
            // setCompoundDrawables uses the drawable's existing bounds, so they must be set first
            // or nothing of the right size is drawn.
            coloredDrawable.setBounds(0, 0, iconSize, iconSize);
            // The inner padding shrinks the icon inside the circle, e.g. a size of 40 px with
            // padding 8 px leaves the icon about 24 px wide if applied on both sides.
            coloredDrawable.setInnerPadding(iconInnerPadding);
            view.setCompoundDrawables(coloredDrawable, null, null, null);
            int iconPadding = viewContext.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_padding);
            // Gap between the icon circle and the title text.
            view.setCompoundDrawablePadding(iconPadding);
            return view;
        }
    }

    /**
     * Collects the dialog's settings and turns them into the argument Bundle read by
     * onCreateDialog.
     */
    public static class Builder {

        private String title = "";
        private ArrayList<String> items;
        private ArrayList<Integer> icons;
        private int iconBackgroundColor;
        private int iconColor;
        private boolean cancelable = false;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setIcons(ArrayList<Integer> icons) {
            this.icons = icons;
            return this;
        }

        public Builder setIconBackground(int iconBackgroundColor) {
            this.iconBackgroundColor = iconBackgroundColor;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Items and icons must both be set and equal in size; for example, three titles with two
         * icons throws here instead of failing later in getView.
         */
        public DialogFragment build() {
            if (items == null) {
                throw new IllegalStateException("Items must be specified");
            }
            if (icons == null) {
                throw new IllegalStateException("Icons must be specified");
            }
            if (icons.size() != items.size()) {
                throw new IllegalStateException("Size of icons and items arrays must be equal");
            }
            IconifiedSelectItemDialog dialog = new IconifiedSelectItemDialog();
            Bundle args = new Bundle();
            // The lists are put into the Bundle as given.
            args.putStringArrayList("ITEM_TITLES", items);
            args.putIntegerArrayList("ITEM_ICONS", icons);
            args.putInt("ITEM_ICON_BACKGROUND", iconBackgroundColor);
            args.putInt("ITEM_ICON_COLOR", iconColor);
            args.putString("DIALOG_TITLE", title);
            args.putBoolean("cancelable", cancelable);

            // Arguments must be attached before the fragment is shown, since onCreateDialog reads
            // them.
            dialog.setArguments(args);
            return dialog;
        }
    }

}
