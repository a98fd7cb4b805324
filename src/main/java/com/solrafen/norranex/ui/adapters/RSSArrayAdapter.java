/*
 * Adapter for RSS feed rows showing title, publication date, HTML description and a thumbnail,
 * with images fetched through the supplied Glide requests. Each inflated row gets an
 * ItemViewHolder stored under tag key -17 and is styled once; later binds only fill text and start
 * image loads. Inline images in the description are resolved by RssImageGetter, which hands
 * Html.fromHtml a placeholder LayerDrawable per image and lets a WrapperTarget swap the loaded
 * picture into that drawable's image layer. The drawable callback then redraws the text view, and
 * clear(View) lets the caller release a row's pending inline image load.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.imageloader.GlideRequests;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class RSSArrayAdapter extends ArrayAdapter<RssItem> {

    private final GlideRequests requests;

    private LayoutInflater inflater;
    /**
     * Template copied for each inline image. It is cast to LayerDrawable, so the placeholder
     * resource has to be a layer list; WrapperTarget replaces its image_rss_layer layer.
     */
    private LayerDrawable imgPlaceholder;
    /**
     * Text size in pixels, applied to title, date and content only when a row is first inflated.
     */
    private float initTextSize;

    public RSSArrayAdapter(Context context, float initTextSize, GlideRequests requests) {
        super(context, R.layout.rss_row_layout);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requests = requests;
        imgPlaceholder = (LayerDrawable) context.getResources().getDrawable(R.drawable.img_rss_placeholder);
        this.initTextSize = initTextSize;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types split by parity, so the list recycles even rows only into even positions
        // and odd rows only into odd ones.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppTheme appTheme = NorranexApplication.getAppTheme();

        final ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rss_row_layout, parent, false);
            // Styling happens only here, on inflation, so a recycled row keeps the theme colors,
            // typeface and size it was created with.
            holder = new ItemViewHolder(convertView);

            // style item
            Typeface appTypeFace = StylingUtils.getAppTypeFace();
            holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtTitle.setTypeface(appTypeFace);
            holder.txtTitle.setTextColor(appTheme.getListHeaderColor());

            holder.txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtDate.setTypeface(appTypeFace);
            holder.txtDate.setTextColor(appTheme.getListHeaderColor());

            holder.txtContent.setTypeface(appTypeFace);
            holder.txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtContent.setTextColor(appTheme.getListTextColor());

            // The holder is read back under this same key below and in clear(View). Changing one
            // key without the others breaks both recycling and clearing.
            convertView.setTag(-17, holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag(-17);
        }

        // background color
        if (position % 2 == 0) {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        // load item
        final RssItem item = getItem(position);

        holder.txtTitle.setText(item.getTitle());
        holder.txtDate.setText(item.getPubDate());

        String description = item.getDescription();
        if (StringUtils.isNotBlank(description)) {
            // Each img tag in the description calls RssImageGetter.getDrawable. That call starts a
            // Glide load and returns a placeholder at once, and the spanned text draws the
            // placeholder until the load fills it.
            Spanned sp = Html.fromHtml(description, new RssImageGetter(imgPlaceholder, requests, holder.txtContent), null);
            holder.txtContent.setText(sp);
        } else {
            // Set explicitly so a recycled row does not keep the previous item's description.
            holder.txtContent.setText("");
        }

        String imgUrl = item.getMediaContent();
        if (StringUtils.isBlank(imgUrl)) {
            // Without a media URL the row falls back to the bundled RSS icon, which also replaces
            // any image left over from a recycled row.
            holder.imageView.setImageResource(R.drawable.rss_icon);
        } else {
            requests.asDrawable().fitCenter().load(imgUrl).into(holder.imageView);
        }

        return convertView;
    }

    public void clear(View convertView) {
        Object o = convertView.getTag(-17);
        if (o instanceof ItemViewHolder) {
            ((ItemViewHolder) o).clear();
        }
    }

    private class ItemViewHolder {
        final View itemView;
        final TextView txtTitle;
        final TextView txtDate;
        final TextView txtContent;
        final ImageView imageView;

        ItemViewHolder(View pView) {
            itemView = pView;
            txtTitle = (TextView) pView.findViewById(R.id.row_rss_title);
            txtDate = (TextView) pView.findViewById(R.id.row_rss_date);
            txtContent = (TextView) pView.findViewById(R.id.row_rss_content);
            imageView = (ImageView) pView.findViewById(R.id.row_rss_icon);
        }

        void clear() {
            RssImageGetter.clear(txtContent);
        }
    }

    public static final class RssImageGetter implements Drawable.Callback, Html.ImageGetter {
        private final TextView targetView;
        /**
         * Placeholder template; if it is null, getDrawable returns null for every source.
         */
        private LayerDrawable drawable;
        private GlideRequests requests;

        /**
         * Target of the latest getDrawable call. Each call overwrites it, so clear() releases only
         * the most recent load.
         */
        private WrapperTarget target;

        public RssImageGetter(LayerDrawable drawable, GlideRequests requests, TextView targetView) {
            this.drawable = drawable;
            this.requests = requests;
            this.targetView = targetView;
        }

        @Override
        public Drawable getDrawable(String source) {
            // A null template or a blank source returns null and starts no load.
            if (drawable == null || source.trim().isEmpty()) {
                return null;
            }

            // A new instance is built from the template's constant state, so the template itself
            // is never handed to Html or Glide.
            LayerDrawable layerDrawable = (LayerDrawable) drawable.getConstantState().newDrawable();
            // Registering this getter as the callback makes invalidateSelf on the layer drawable
            // reach invalidateDrawable, which redraws the text view.
            layerDrawable.setCallback(this);
            target = new WrapperTarget(layerDrawable);

            requests.asDrawable().fitCenter().load(source).into(target);
            return layerDrawable;
        }

        public void clear() {
            requests.clear(target);
        }

        public static void clear(TextView view) {
            // The text is dropped first. A getter stored as the view's plain tag then has its load
            // cleared and the tag is removed; any other tag is left alone.
            view.setText(null);
            Object tag = view.getTag();
            if (tag instanceof RssImageGetter) {
                RssImageGetter getter = (RssImageGetter) tag;
                getter.clear();
                view.setTag(null);
            }
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Redraws the whole text view whenever an inline image changes, since the spanned text
            // has no separate view per image.
            targetView.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    }

    /**
     * Glide target that displays nothing itself; every lifecycle callback passes its drawable into
     * the wrapped layer drawable's image layer.
     */
    private static class WrapperTarget extends SimpleTarget<Drawable> {

        private final LayerDrawable layerDrawable;

        WrapperTarget(LayerDrawable drawable) {
            layerDrawable = drawable;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            setDrawable(placeholder);
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            setDrawable(resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            setDrawable(errorDrawable);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            setDrawable(placeholder);
        }

        private void setDrawable(final Drawable drawable) {
            // Glide may pass null for placeholder or error drawables; the layer then keeps
            // whatever it showed before.
            if (drawable == null) {
                return;
            }

            final Rect imageRect = calcBounds(drawable);

            drawable.setBounds(imageRect);
            layerDrawable.setDrawableByLayerId(R.id.image_rss_layer, drawable);
            // The outer drawable takes the image's bounds too, so the span reserves the loaded
            // image's size.
            layerDrawable.setBounds(imageRect);
            layerDrawable.invalidateSelf();
        }

        private Rect calcBounds(final Drawable drawable) {
            final Rect imageRect = new Rect();
            imageRect.left = 0;
            imageRect.top = 0;
            // Bounds are the drawable's intrinsic size anchored at the origin, e.g. a 120 by 80
            // image gives left 0, top 0, right 120, bottom 80.
            imageRect.right = drawable.getIntrinsicWidth();
            imageRect.bottom = drawable.getIntrinsicHeight();
            return imageRect;
        }

    }
}
