/*
 * Shows a video-valued form input as either a thumbnail or a play icon, and on tap hands the
 * video's path to an external player through an ACTION_VIEW intent. setValue stores a copy bound
 * to this view's control id, and onClickInternal reads that stored value, so taps do nothing until
 * setValue has stored a non-empty value.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.values.SVideoValue;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {

    /**
     * Takes only the control id from the VideoPlayer config, and the input is never marked
     * required.
     */
    public static SVideoPLayerView createView(Context context, VideoPlayer audioPlayer) {
        SVideoPLayerView view = new SVideoPLayerView(context);
        view.setControlId(audioPlayer.getControlId());
        view.setRequired(false);

        return view;
    }

    SVideoValue value;

    public SVideoPLayerView(Context context) {
        super(context);
    }

    @Override
    public SVideoValue getValue() {
        return value;
    }

    @Override
    public void setValue(SVideoValue value) {
        // A null value is replaced by an empty value tagged with this control id, while a non-null
        // value is cloned under this control id rather than stored as given.
        if (value == null) {
            this.value = SVideoValue.createEmpty();
            this.value.setControlId(getControlId());
        } else {
            this.value = value.clone(getControlId());
        }
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_play_circle_outline_black_48dp);
        } else {
            showImage(this.value.getThumbnail());
        }
    }

    @Override
    protected void onClickInternal(View v) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // The cast requires an RxPermissionDispatcherActivity context; any other context throws
        // here, outside the try block.
        RxPermissionDispatcherActivity context = (RxPermissionDispatcherActivity) getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            intent.setDataAndType(Uri.parse(value.getPath()), "video/*");
            // Checking for a handler first avoids the ActivityNotFoundException that startActivity
            // throws when nothing matches.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                String error = "No video players found on device";
                Timber.e(error);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Invalid video URL", Toast.LENGTH_SHORT).show();
        }
    }

}
