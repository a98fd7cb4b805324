/*
 * Lists Control entries as icon-and-label rows for a tab, with colors taken from a
 * BottomDecorationLayoutProvider. A tap passes the row's control id to the ItemListener. Provider
 * colors are applied once when each holder is created, while text, font and icon are applied on
 * each bind.
 */
package com.solrafen.norranex.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.TintTarget;
import com.solrafen.norranex.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.norranex.utils.StylingUtils;

import java.util.List;

public class MoreTabAdapter extends RecyclerView.Adapter<MoreTabAdapter.TabViewHolder> {

  /**
   * May be null; getItemCount then reports zero rows.
   */
  private List<Control> controls;
  private ItemListener itemListener;
  private final BottomDecorationLayoutProvider layoutProvider;

  public MoreTabAdapter(List<Control> controls, BottomDecorationLayoutProvider layoutProvider) {
    this.controls = controls;
    this.layoutProvider = layoutProvider;
  }

  /**
   * Holders receive the listener only when they are bound, so rows bound earlier keep the previous
   * listener until they are rebound.
   */
  public void setItemListener(ItemListener itemListener) {
    this.itemListener = itemListener;
  }

  @Override
  public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.more_row_layout, parent, false);
    return new TabViewHolder(view, layoutProvider);
  }

  @Override
  public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
    // Binding also stores the control id that a click will report.
    holder.bind(controls.get(position));
    holder.setItemListener(itemListener);
  }

  @Override
  public int getItemCount() {
    return controls != null
        ? controls.size()
        : 0;
  }

  public interface ItemListener {

    void onItemClick(String controlId);

  }

  public class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final BottomDecorationLayoutProvider layoutProvider;
    private ImageView iconView;
    private TextView textView;
    private String viewId;
    private ItemListener listener;

    public TabViewHolder(@NonNull View itemView, BottomDecorationLayoutProvider layoutProvider) {
      super(itemView);
      this.layoutProvider = layoutProvider;
      iconView = itemView.findViewById(R.id.row_app_icon);
      textView = itemView.findViewById(R.id.row_app_label);
      // The text and background colors depend only on the provider and not on the item, so they
      // are set once here rather than on each bind.
      textView.setTextColor(layoutProvider.getItemTextColor());
      itemView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
      itemView.setOnClickListener(this);
    }

    public void bind(Control control) {
      // Kept so onClick can report which control this row currently shows.
      viewId = control.getControlId();

      textView.setText(control.getName());
      textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));

      String imageUrl = control.getImageUrl();
      // Spaces in the URL are encoded before loading, so "my icon.png" becomes "my%20icon.png".
      imageUrl = imageUrl.replace(" ", "%20");
      // The TintTarget applies the provider's icon tint list to the loaded image.
      GlideApp.with(itemView).load(imageUrl)
          .into(new TintTarget(iconView, layoutProvider.getItemIconTintList()));
    }

    public void setItemListener(ItemListener listener) {
      this.listener = listener;
    }

    @Override
    public void onClick(View v) {
      // A holder with no listener ignores taps.
      if (listener != null) {
        listener.onItemClick(viewId);
      }
    }
  }

}
