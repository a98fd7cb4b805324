/*
 * Supplies the gallery's ViewPager pages. Each page inflates a photo layout, starts a Glide load
 * of its item's url, keeps a white progress bar until the load finishes or fails, and is tagged
 * with its PhotoItem. The list is the activity's own instance, so getCount and the tag lookup in
 * getItemPosition reflect its edits when notifyDataSetChanged is called. destroyItem cancels the
 * page's Glide request before removing the view.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.values.SPhotoSetValue;

import java.util.List;

class FullScreenImageGalleryAdapter extends PagerAdapter {
  private LayoutInflater inflater;
  private List<SPhotoSetValue.PhotoItem> photoItems;
  private RequestBuilder<Drawable> requestBuilder;
  private RequestManager glide;

  FullScreenImageGalleryAdapter(LayoutInflater layoutInflater,
                                RequestManager requestManager,
                                List<SPhotoSetValue.PhotoItem> photoItems) {
    inflater = layoutInflater;
    this.photoItems = photoItems;
    this.glide = requestManager;
    // No disk or memory cache and original size, so edited files at the same path load fresh at
    // full resolution; a failed load shows white.
    RequestOptions options = new RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .optionalFitCenter()
        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        .error(new ColorDrawable(Color.WHITE));
    requestBuilder = requestManager.asDrawable().apply(options);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = inflater.inflate(R.layout.activity_photos_detail, container, false);
    ProgressBar progressBar = view.findViewById(R.id.progress_bar);
    // SRC_IN replaces the spinner's colour with white.
    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    ImageView photoImageView = view.findViewById(R.id.photo_item_img_view);

    SPhotoSetValue.PhotoItem photoItem = photoItems.get(position);
    String imageUrl = photoItem.getUrl();
    // The tag lets getItemPosition find where this page's item sits after the list changes.
    view.setTag(photoItem);

    requestBuilder.load(imageUrl)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e,
                                      Object model,
                                      Target<Drawable> target,
                                      boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            // Returning false lets Glide go on and set the white error drawable into the image
            // view.
            return false;
          }

          @Override
          public boolean onResourceReady(Drawable resource,
                                         Object model,
                                         Target<Drawable> target,
                                         DataSource dataSource,
                                         boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            // Returning false lets Glide set the image into the view it has just made visible.
            photoImageView.setVisibility(View.VISIBLE);
            return false;
          }
        })
        .into(photoImageView);

    // The view is also returned as the page key, which isViewFromObject checks by identity.
    container.addView(view, 0);
    return view;
  }

  @Override
  public int getCount() {
    return photoItems.size();
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    if (object instanceof View) {
      Object tag = ((View) object).getTag();
      if (tag instanceof SPhotoSetValue.PhotoItem) {
        int index = photoItems.indexOf(tag);
        // For example, a page whose item moved to index 2 reports 2. A page whose item was removed
        // or replaced reports POSITION_NONE, so the pager destroys it and instantiates it again.
        // Untagged objects are left unchanged.
        return index == -1 ? POSITION_NONE : index;
      }
    }
    return POSITION_UNCHANGED;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    if (object instanceof View) {
      View view = (View) object;
      View imageViewItem = view.findViewById(R.id.photo_item_img_view);
      if (imageViewItem != null) {
        // Clearing cancels any pending load for this view, so a late result cannot land on a page
        // that was removed.
        glide.clear(imageViewItem);
      }
      container.removeView(view);
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
