/*
 * Shows a list of SValue share items in a RecyclerView and picks a card layout for each item by
 * its kind: text, image, video or audio. getItemViewType maps each value to a type code,
 * onCreateViewHolder builds the matching holder from the shared card layout, and onBindViewHolder
 * hands the value to that holder's bind. Each holder adds its own content views into the card's
 * container. Each holder also wires the card's remove button back to the adapter, which deletes
 * the item from the backing list it was given and notifies the RecyclerView.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.view.SAudioPLayerView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ShareInputArrayAdapter extends RecyclerView.Adapter<ShareInputArrayAdapter.ShareItemViewHolder> {

    /**
     * The list passed to the constructor is kept and changed in place, so removals are visible
     * through the caller's reference and through getItems.
     */
    private List<SValue> shareItemsList;

    public ShareInputArrayAdapter(List<SValue> items) {
        shareItemsList = items;
    }

    @Override
    public ShareItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_item_layout, viewGroup, false);
        ShareItemViewHolder holder;
        // The case numbers match the codes returned by getItemViewType; any unknown code falls
        // through to the text holder, which shows the value's toString.
        switch (viewType) {
            case 3:
                holder = new AudioItemViewHolder(view);
                break;
            case 2:
                holder = new VideoItemViewHolder(view);
                break;
            case 1:
                holder = new ImageItemViewHolder(view);
                break;
            case 0:
            default:
                holder = new TextItemViewHolder(view);
                break;
        }
        holder.setOnItemRemoveListener(new ShareItemViewHolder.onItemRemoveListener() {
            @Override
            public void onItemRemove(int position) {
                // NO_POSITION comes back when the holder is no longer tied to an adapter item, for
                // example while its removal is still animating; removing at that index would
                // throw, so the click is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                shareItemsList.remove(position);
                // notifyItemRemoved updates just this row rather than the whole list; later rows
                // get new adapter positions, which is why bind reads the position at click time.
                notifyItemRemoved(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ShareItemViewHolder shareItemViewHolder, int position) {
        shareItemViewHolder.bind(shareItemsList.get(position));
    }

    @Override
    public int getItemCount() {
        return shareItemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order and the first match wins, so a value that is an instance of more
        // than one of these types gets the earliest code; that code decides which holder's cast
        // runs in bind.
        SValue sValue = shareItemsList.get(position);
        if(sValue instanceof SImageValue) {
            return 1;
        } else if(sValue instanceof SVideoValue) {
            return 2;
        } else if(sValue instanceof SAudioValue) {
            return 3;
        } else {
            return 0;
        }
    }

    public List<SValue> getItems() {
        return shareItemsList;
    }

    public boolean isEmpty() {
        return shareItemsList == null || shareItemsList.isEmpty();
    }

    abstract static class ShareItemViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ViewGroup container;
        private ImageButton removeItemButton;

        private onItemRemoveListener onItemRemoveListener;

        interface onItemRemoveListener {
            void onItemRemove(int position);
        }

        public ShareItemViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.root_card_view);
            container = itemView.findViewById(R.id.item_container);
            removeItemButton = itemView.findViewById(R.id.remove_button);

            // Tints both the icon and, when present, its background drawable with the theme's list
            // header color; SRC_IN colors only the pixels that are already drawn.
            removeItemButton.setColorFilter(NorranexApplication.getAppTheme().getListHeaderColor(), PorterDuff.Mode.SRC_IN);
            if (removeItemButton.getBackground() != null) {
                removeItemButton.getBackground().setColorFilter(NorranexApplication.getAppTheme().getListHeaderColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        public void setOnItemRemoveListener(onItemRemoveListener onItemRemoveListener) {
            this.onItemRemoveListener = onItemRemoveListener;
        }

        /**
         * The item view is passed as parent only to resolve the layout's params; attachToRoot is
         * false and the view goes into the card's inner container instead, so repeated calls stack
         * views there in order.
         */
        protected View inflateView(int viewRes) {
            View view = LayoutInflater.from(itemView.getContext()).inflate(viewRes, (ViewGroup) itemView, false);
            container.addView(view);
            return view;
        }

        protected ViewGroup getContainer() {
            return container;
        }

        public void bind(SValue value) {
            // A new listener is set on every bind, and it asks for the adapter position when
            // clicked instead of capturing it, so the right item is removed after earlier rows
            // have moved.
            View.OnClickListener removeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onItemRemoveListener != null) {
                        onItemRemoveListener.onItemRemove(getAdapterPosition());
                    }
                }
            };

            int backgroundColor = NorranexApplication.getAppTheme().getListBackgroundColor();
            cardView.setCardBackgroundColor(backgroundColor);

            removeItemButton.setOnClickListener(removeClickListener);
        }
    }

    static class TextItemViewHolder extends ShareItemViewHolder {
        private TextView shareItemValue;

        public TextItemViewHolder(View itemView) {
            super(itemView);
            // The text size comes from the configured initial size, scaled through NorranexContext
            // resources and applied in pixels. The item context must be a NorranexContext, or the
            // cast throws.
            shareItemValue = (TextView) inflateView(R.layout.share_text_item);

            float textSize = NorranexApplication.getConfig().getInitTextSize();
            Typeface typeFace = StylingUtils.getAppTypeFace();
            shareItemValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((NorranexContext) itemView.getContext()).getNorranexResources().getFontSize(textSize));
            shareItemValue.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
            shareItemValue.setTypeface(typeFace);
        }

        @Override
        public void bind(final SValue value) {
            super.bind(value);
            shareItemValue.setText(value.toString());
        }
    }

    static class ImageItemViewHolder extends  ShareItemViewHolder {
        protected ImageView shareItemPhoto;

        public ImageItemViewHolder(View itemView) {
            super(itemView);
            shareItemPhoto =  (ImageView) inflateView(R.layout.share_image_item).findViewById(R.id.share_item_photo);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            String imagePath = getImagePath((SFileValue) value);
            // Disk and memory caches are both skipped, so every bind loads the image again from
            // its path and a changed file at the same path shows fresh.
            GlideApp.with(itemView)
                .load(imagePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(shareItemPhoto);
        }

        protected String getImagePath(SFileValue value) {
            return value.getPath();
        }
    }

    /**
     * Its constructor first runs the image holder's constructor, so the container holds the image
     * layout followed by the video layout with the play button, and the image slot shows the
     * thumbnail.
     */
    static class VideoItemViewHolder extends ImageItemViewHolder {

        private ImageButton playButton;

        public VideoItemViewHolder(View itemView) {
            super(itemView);
            View videoItemView = inflateView(R.layout.share_video_item);
            playButton = videoItemView.findViewById(R.id.play_button);
        }

        /**
         * Overriding the source makes the parent's Glide load show the thumbnail rather than the
         * video file itself.
         */
        protected String getImagePath(SFileValue value) {
            return ((SVideoValue) value).getThumbnail();
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            final SVideoValue videoValue = (SVideoValue) value;

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = itemView.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(videoValue.getPath());
                    // A path with no scheme, such as a plain file path, is turned into a file
                    // provider content URI, and read permission is granted to the receiving app; a
                    // path that already has a scheme is passed on as parsed.
                    if(StringUtils.isEmpty(uri.getScheme())) {
                        uri = FileUtils.convertUriForFileProvider(context, new File(videoValue.getPath()));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.setDataAndType(uri, "video/*");

                    // resolveActivity returns null when no installed app handles the view intent;
                    // starting it anyway would throw, so a message is logged and shown instead.
                    if(intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        String noAppFoundMessage = "No applications to share a message found on device";
                        Timber.e(noAppFoundMessage);
                        Toast.makeText(context, noAppFoundMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    static class AudioItemViewHolder extends ShareItemViewHolder {

        private SAudioPLayerView playerView;

        public AudioItemViewHolder(View itemView) {
            super(itemView);
            // The control with id audio-player is cast to AudioPlayer, so it must exist in the
            // config with that type.
            AudioPlayer config = (AudioPlayer) NorranexApplication.getConfig().getControlById("audio-player");
            // Without its own color theme, the player gets the app's button theme, made
            // translucent and given the list header text color; the theme is stored back on this
            // config object, so a later holder that gets the same object skips this branch.
            if(config.getColorTheme() == null) {
                ControlTheme controlTheme = NorranexApplication.getAppTheme().getButtonTheme();
                controlTheme.setTranslucent(true);
                controlTheme.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
                config.setColorTheme(controlTheme);
            }

            playerView = SAudioPLayerView.createView(itemView.getContext(), config);
            playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            getContainer().addView(playerView);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            playerView.setTag(getAdapterPosition());
            playerView.setValue((SAudioValue) value);
        }
    }
}
