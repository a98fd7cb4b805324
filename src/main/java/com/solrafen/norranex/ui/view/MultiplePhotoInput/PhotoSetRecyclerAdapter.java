/*
 * Shows the photo set as a list of square image cells, loading each Photo with a shared Glide
 * request builder and reporting taps by adapter position to the listener given at construction.
 * The enabled and required flags are applied to each cell when it is bound. Clicks pass from
 * PhotoViewHolder to onViewHolderClick and then on to OnPhotoClickListener.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class PhotoSetRecyclerAdapter extends RecyclerView.Adapter<PhotoSetRecyclerAdapter.PhotoViewHolder> implements OnViewHolderClickListener {
    private final OnPhotoClickListener photoClickListener;
    private final RequestBuilder<Drawable> glide;
    private List<Photo> photos = new ArrayList<>();
    private boolean isEnabled = true;
    private boolean isRequired = false;

    PhotoSetRecyclerAdapter(OnPhotoClickListener photoClickListener, RequestBuilder<Drawable> glideRequestBuilder) {
        this.photoClickListener = photoClickListener;
        glide = glideRequestBuilder;
    }

    public void setEnabled(boolean isEnabled) {
        // Skips the rebind when the flag is unchanged; otherwise every item is rebound to pick up
        // the new state.
        if (this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        notifyDataSetChanged();
    }

    public void setRequired(boolean required) {
        if (isRequired == required) {
            return;
        }
        // Takes effect on the next bind, since no notify call follows.
        isRequired = required;
    }


    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_photo_cell_view, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        initPhotoViewHolder(holder);
        Photo bindPhoto = getItem(position);
        // The same Glide builder is reused for every load, and the cell root is loaded into as an
        // ImageView.
        glide.load(bindPhoto).into((ImageView) holder.itemView);
    }

    /**
     * The cast requires the inflated cell root to be a SquareImageView, and the holder's click
     * listener is set to this adapter on every bind.
     */
    void initPhotoViewHolder(PhotoViewHolder holder) {
        holder.itemView.setEnabled(isEnabled);
        ((SquareImageView) holder.itemView).setRequired(isRequired);
        holder.setOnViewHolderClickListener(this);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onViewHolderClick(int position) {
        photoClickListener.onPhotoClick(position);
    }

    public void setItems(List<Photo> photos) {
        checkNotNull(photos);
        // Stores the caller's list itself, so a later clear empties that same list.
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    protected Photo getItem(int position) {
        return photos.get(position);
    }

    private void checkNotNull(Object o) {
        Objects.requireNonNull(o);
    }

    interface OnPhotoClickListener {
        void onPhotoClick(int position);
    }

    protected static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnViewHolderClickListener listener;

        PhotoViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        void setOnViewHolderClickListener(OnViewHolderClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive before a listener has been bound are ignored.
            if (listener == null) {
                return;
            }

            int position = getAdapterPosition();

            // A holder whose item currently has no adapter position, such as during removal,
            // ignores the click.
            if (RecyclerView.NO_POSITION == position) {
                return;
            }

            listener.onViewHolderClick(position);
        }
    }
}
