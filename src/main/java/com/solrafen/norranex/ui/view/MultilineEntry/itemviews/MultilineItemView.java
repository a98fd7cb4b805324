/*
 * Inflates one list row and fills it from a MultilineViewModel. The constructor sets up the root
 * layout and the delete button, each with its own copy of the given background, and wires both to
 * the base class click handling. setValue appends one TextView per configured line slot and then,
 * if the model has an icon URL, an image.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.itemviews;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.ui.view.MultilineEntry.DefaultItemLayout;
import com.solrafen.norranex.ui.view.MultilineEntry.viewmodels.MultilineViewModel;

import java.util.List;

public class MultilineItemView extends AbstractItemView<MultilineViewModel> {

    private final List<Integer> countLinesInText;
    private final Typeface typeface;

    private final DefaultItemLayout rootView;

    public MultilineItemView(ViewGroup parent, List<Integer> countLinesInText, int foregroundColor, final Typeface typeface, StateListDrawable backgroundDrawable, int dimForegroundColor) {
        super(foregroundColor, dimForegroundColor);
        this.countLinesInText = countLinesInText;
        this.typeface = typeface;
        rootView = (DefaultItemLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_default_view, parent, false);

        // newDrawable gives this row its own drawable instance from the shared constant state,
        // because one Drawable instance cannot serve as the background of several views at once.
        rootView.setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
        rootView.setOnClickListener(this);

        ImageButton deleteButton = (ImageButton) rootView.findViewById(R.id.remove_action);
        // SRC_IN replaces the icon's color with the dim color while keeping its shape from the
        // alpha channel.
        deleteButton.getDrawable().setColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
        deleteButton.setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
        deleteButton.setOnClickListener(this);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void setValue(MultilineViewModel multilineViewModel) {
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());

        setText(multilineViewModel.getValue(), inflater);
        if (multilineViewModel.getIconUrl() != null)
            setImage(multilineViewModel.getIconUrl(), inflater);
    }

    private void setText(List<String> value, LayoutInflater inflater) {
        // The number of TextViews comes from the factory's line counts, not from the model, so
        // every row has the same number of slots.
        for (int index = 0; index < countLinesInText.size(); index++) {
            TextView textView = (TextView) inflater.inflate(R.layout.view_item_text, rootView, false);
            textView.setLines(countLinesInText.get(index));
            textView.setTextColor(getForegroundColor());
            textView.setTypeface(typeface);
            // Missing values leave a slot blank: with slots [1, 2, 1] and values ["A"], the row
            // shows "A", "" and "".
            textView.setText(index < value.size() ? value.get(index) : "");
            rootView.addView(textView);
        }
    }

    private void setImage(String iconUrl, LayoutInflater inflater) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.view_item_icon, rootView, false);
        rootView.addView(imageView);
        // An empty URL keeps the layout's own placeholder drawable, tinted with the icon color;
        // any other URL is loaded by Glide into the view.
        if (iconUrl.isEmpty())
            imageView.getDrawable().setColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
        else
            GlideApp.with(rootView)
                .load(iconUrl)
                .into(imageView);
    }
}
