/*
 * Shows previously entered strings in a filterable list, each row holding the text and a delete
 * button. The adapter does not remove anything itself; it reports the tapped row's position to an
 * onRemoveItemListener. Filtering uses a case-insensitive substring match supplied through the
 * base class hook.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;

import java.util.List;

import timber.log.Timber;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String> {
  private onRemoveItemListener onRemoveItemListener;
  private LayoutInflater inflater;
  private int layoutResource;
  /**
   * A value of 0 would mean the whole row is the TextView, but the constructor always sets it to
   * hist_item_text.
   */
  private int textViewFieldId = 0;

  public InputHistoryItemAdapter(Context context, List<String> elements) {
    super(context, elements);

    inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    layoutResource = R.layout.history_item_layout;
    textViewFieldId = R.id.hist_item_text;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Reuses convertView when one is given, so its delete button may still hold an earlier
    // listener until it is replaced below.
    final View view = createViewFromResource(position, convertView, parent);

    ImageButton button = (ImageButton) view.findViewById(R.id.delete_history_item);
    // A new listener is attached on every call and captures this call's position, so a click
    // reports the position the row had when it was last bound.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener set, tapping delete does nothing.
        if (InputHistoryItemAdapter.this.onRemoveItemListener != null) {
          InputHistoryItemAdapter.this.onRemoveItemListener.itemRemoved(
              InputHistoryItemAdapter.this, position);
        }
      }
    });

    return view;
  }

  private View createViewFromResource(int position, View convertView, ViewGroup parent) {
    View view;
    TextView text;

    if (convertView == null) {
      view = inflater.inflate(layoutResource, parent, false);
    } else {
      view = convertView;
    }

    // A ClassCastException from the cast is rethrown as an IllegalStateException that keeps the
    // original as its cause.
    try {
      if (textViewFieldId == 0) {
        //  If no custom field is assigned, assume the whole resource is a TextView
        text = (TextView) view;
      } else {
        //  Otherwise, find the TextView field within the layout
        text = (TextView) view.findViewById(textViewFieldId);
      }
    } catch (ClassCastException e) {
      Timber.e("You must supply a resource ID for a TextView");
      throw new IllegalStateException(
          "InputHistoryItemAdapter requires the resource ID to be a TextView", e);
    }

    text.setText(getItem(position).toString());

    return view;
  }

  @Override
  public boolean isItemSatisfyFilter(String item, String constraint) {
    // Lowercases both sides before checking for a substring, so "Main Street" matches the
    // constraint "MAIN".
    return item.toLowerCase()
        .contains(constraint.toLowerCase());
  }

  public void setOnRemoveItemListener(onRemoveItemListener onRemoveItemListener) {
    this.onRemoveItemListener = onRemoveItemListener;
  }

  public interface onRemoveItemListener {
    void itemRemoved(InputHistoryItemAdapter mAdapter, int position);
  }
}
