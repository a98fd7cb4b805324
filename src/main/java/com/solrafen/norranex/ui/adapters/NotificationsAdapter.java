/*
 * Shows notifications in a RecyclerView with an optional loading footer for paging. When the
 * loading flag is set, getItemCount reports one extra position past the items, and that position
 * is drawn as a progress row. showProgressView and hideProgressView switch the flag and notify the
 * footer's insertion or removal. clearItems and addItems do nothing while loading, so callers must
 * hide the footer before adding a new page of items. Item rows use theme colors, an optional
 * unread dot, and report clicks with the row's current adapter position.
 */
package com.solrafen.norranex.ui.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SDealValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final int VIEW_TYPE_LOADING = 2;
  private static final int VIEW_TYPE_ITEM = 1;

  /**
   * Changed only by clearItems and addItems; the footer is never an entry in this list.
   */
  private final List<SDealValue> values = new ArrayList<>();
  private ItemListener itemListener;
  private boolean loading = false;
  private boolean showDot = true;

  public NotificationsAdapter() {

  }

  /**
   * Does not notify the list, so the change shows only on rows bound afterwards.
   */
  public void setShowDot(boolean showDot) {
    this.showDot = showDot;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Every view type other than loading gets an item row.
    if (viewType != VIEW_TYPE_LOADING) {
      View view = inflater.inflate(R.layout.notification_row_layout, parent, false);
      holder = new ItemViewHolder(view);
    } else {
      View view = inflater.inflate(R.layout.notification_progress_layout, parent, false);
      holder = new ProgressViewHolder(view);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    AppTheme appTheme = NorranexApplication.getAppTheme();

    // The progress footer skips item binding but still gets the alternating background below.
    if (VIEW_TYPE_ITEM == getItemViewType(position)) {

      final SDealValue value = values.get(position);
      final ItemViewHolder vHolder = (ItemViewHolder) holder;
      int listHeaderColor = appTheme.getListHeaderColor();
      Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont());
      // The item's context must be a NorranexContext. With scale 1.5, the 60 minimum becomes 90 px.
      double scale = ((NorranexContext) vHolder.itemView.getContext()).getNorranexResources()
          .getScale();

      vHolder.itemView.setMinimumHeight((int) Math.round(60 * scale));
      vHolder.messageView.setTextColor(listHeaderColor);

      vHolder.messageView.setTypeface(typeFaceOneOf);
      vHolder.messageView.setText(value.getNotificationText());
      //switch unread view visibility
      int dotViewVisibility = showDot
          ? (value.isUnread()
              ? View.VISIBLE
              : View.INVISIBLE)
          : View.GONE;
      // When showDot is false the dot is GONE and takes no space. When it is true, the dot is
      // VISIBLE for unread items and INVISIBLE for read ones, so read items keep its space.
      vHolder.unreadView.setVisibility(dotViewVisibility);

      String image = value.getNotificationImage();
      // A blank image URL shows the photo placeholder tinted light gray.
      if (StringUtils.isNotBlank(image)) {
        GlideApp.with(vHolder.imageView)
            .load(image)
            .into(vHolder.imageView);
      } else {
        Drawable drawable = ContextCompat.getDrawable(vHolder.itemView.getContext(),
            R.drawable.ic_photo_black_24dp);
        drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        vHolder.imageView.setImageDrawable(drawable);
      }

      // The click listener is replaced on every bind. It reads the adapter position at click time,
      // so rows shifted by later insertions report their current index. Clicks while the position
      // is NO_POSITION, such as during removal, are ignored. The reported item is the one captured
      // at bind.
      vHolder.itemView.setOnClickListener(v -> {
        if (itemListener != null) {
          int currentPos = vHolder.getAdapterPosition();
          if (RecyclerView.NO_POSITION != currentPos) {
            itemListener.onItemClick(v, currentPos, value);
          }
        }
      });
    }

    // Applies to both view types, with even positions using the list background and odd positions
    // the alternate one.
    final int backgroundColor = position % 2 == 0
        ?
        appTheme.getListBackgroundColor()
        :
        appTheme.getListAltBackgroundColor();

    holder.itemView.setBackgroundColor(backgroundColor);
  }

  @Override
  public int getItemViewType(int position) {
    // Any position at or beyond the item count is the footer. For example, with 10 items and
    // loading set, the count is 11 and position 10 is the footer.
    return position >= values.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
  }

  @Override
  public int getItemCount() {
    int numEntries = values.size();
    return loading ? numEntries + 1 : numEntries;
  }

  public void showProgressView() {
    if (!loading) {
      loading = true;
      // The flag is set first so that getItemCount includes the footer, making the inserted index
      // equal to values.size().
      notifyItemInserted(getItemCount() - 1);
    }
  }

  public void hideProgressView() {
    if (loading) {
      // The notification comes before the flag is cleared, so the removed index still counts the
      // footer.
      notifyItemRemoved(getItemCount() - 1);
      loading = false;
    }
  }

  /**
   * Ignored while the footer is shown.
   */
  public void clearItems() {
    if (loading) {
      return;
    }
    if (!values.isEmpty()) {
      values.clear();
      notifyDataSetChanged();
    }
  }

  public void addItems(List<SDealValue> items) {
    if (loading) {
      return;
    }
    // Because loading is false here, this equals values.size(). Adding 5 items to 10 inserts
    // positions 10 through 14.
    int position = getItemCount();
    values.addAll(items);
    notifyItemRangeInserted(position, items.size());
  }

  public void setItemListener(ItemListener itemListener) {
    this.itemListener = itemListener;
  }

  public interface ItemListener {

    void onItemClick(View v, int position, SDealValue item);

  }

  public static class ProgressViewHolder extends RecyclerView.ViewHolder {

    ProgressViewHolder(View itemView) {
      super(itemView);
    }
  }

  private static class ItemViewHolder extends RecyclerView.ViewHolder {

    ImageView imageView;
    TextView messageView;
    View unreadView;

    ItemViewHolder(View itemView) {
      super(itemView);

      imageView = itemView.findViewById(R.id.img_notification_icon);
      messageView = itemView.findViewById(R.id.notification_item_title);
      unreadView = itemView.findViewById(R.id.notification_item_dot);
    }
  }
}
