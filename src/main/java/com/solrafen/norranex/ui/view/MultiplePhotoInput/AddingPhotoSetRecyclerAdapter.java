/*
 * Adds an extra cell at position 0 to the base photo-set adapter; the cell shows actionDrawable,
 * and tapping it calls the adding listener. Every later position is shifted down by one before it
 * reaches the base class. The item count grows by one, and getItem subtracts one, so adapter
 * position 1 maps to the first photo.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.solrafen.norranex.imageloader.Photo;

public class AddingPhotoSetRecyclerAdapter extends PhotoSetRecyclerAdapter {

  private final Drawable actionDrawable;
  private final OnPhotoAddingListener photoAddingListener;

  AddingPhotoSetRecyclerAdapter(OnPhotoClickListener photoClickListener,
                                RequestBuilder<Drawable> requestBuilder,
                                OnPhotoAddingListener photoAddingListener,
                                Drawable actionDrawable) {
    super(photoClickListener, requestBuilder);
    this.photoAddingListener = photoAddingListener;
    this.actionDrawable = actionDrawable;
  }

  @Override
  public void onBindViewHolder(PhotoViewHolder holder, int position) {
    // View type 1 is only ever position 0, the adding cell. It is bound without a photo. Every
    // other position takes the base binding.
    switch (getItemViewType(position)) {
      case 1:
        initPhotoViewHolder(holder);
        holder.itemView.setBackground(actionDrawable);
        break;
      default:
      case 2:
        super.onBindViewHolder(holder, position);
    }
  }

  @Override
  public int getItemCount() {
    return super.getItemCount() + 1;
  }

  @Override
  public void onViewHolderClick(int position) {
    if (1 == getItemViewType(position)) {
      photoAddingListener.onAddPhoto();
    } else {
      // Passes the index as it would be without the adding cell, so adapter position 3 becomes 2.
      super.onViewHolderClick(position - 1);
    }
  }


  @Override
  protected Photo getItem(int position) {
    // Position 1 maps to base index 0. Position 0 would become -1, so it must not reach this path.
    return super.getItem(position - 1);
  }

  @Override
  public int getItemViewType(int position) {
    return position == 0 ? 1 : 2;
  }

  interface OnPhotoAddingListener {
    void onAddPhoto();
  }
}
