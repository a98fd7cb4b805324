/*
 * SVideoInputView is a video input control shown as an icon or a thumbnail. A click is passed to
 * the SButtonClickListener. When a matching activity result arrives, the selected video is copied
 * into app media storage, a JPEG thumbnail is saved, and an SVideoValue holding both paths is set.
 * setValue shows the thumbnail, or the camcorder icon when the value is empty, and notifies the
 * view listener.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {

    private SVideoValue value;

    VideoInput videoInput;

    public static SVideoInputView createView(Context context, VideoInput videoInput) {
        SVideoInputView cameraView = new SVideoInputView(context);
        cameraView.setScaleType(videoInput.getImageScaleType());
        cameraView.setControlId(videoInput.getControlId());
        cameraView.videoInput = videoInput;
        cameraView.setRequired(videoInput.isRequired());
        return cameraView;
    }

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        initIconResourceId(R.drawable.ic_videocam_black_48dp);
    }

    @Override
    public SVideoValue getValue() {
        // Returns a fresh clone on each call, or null if no value was ever set.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SVideoValue value) {
        // Stores a clone tagged with this control's id. The thumbnail shown is read from the
        // passed value.
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_videocam_black_48dp);

        } else {
            showImage(value.getThumbnail());
        }
        notifyViewListener(this.value);
    }

    @SneakyThrows
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results meant for other controls, and results that are not RESULT_OK, are ignored. Every
        // path through this method returns false.
        if (getControlId().equals(bundle.getControlId())) {
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                Intent data = bundle.getData();
                Uri sourceUri = data.getData();

                // The copy is named after the control id, so each recording for this control uses
                // the same file name. If the copy fails, the method logs the error and returns
                // without changing the value.
                File videoFile = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".mp4");
                ContentResolver contentResolver = getContext().getContentResolver();
                try {
                    InputStream videoStream = contentResolver.openInputStream(sourceUri);
                    OutputStream output = new FileOutputStream(videoFile);
                    ByteStreams.copy(videoStream, output);
                    output.close();
                } catch (Exception e) {
                    Timber.e(e);
                    return false;
                }
                SVideoValue videoValue = new SVideoValue(getControlId());
                videoValue.setEmpty(false);
                videoValue.setPath(Uri.fromFile(videoFile).getPath());
                hideImage();
                // The thumbnail is built from the copied file. If it comes back null, the value is
                // set without a thumbnail path.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoValue.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    FileOutputStream stream = null;
                    try {
                        // The current time in milliseconds is appended so that each capture gets a
                        // separate thumbnail file name.
                        String baseVideoName = FilenameUtils.getBaseName(videoValue.getPath()) + Long.toString(System.currentTimeMillis());
                        File thumbnails = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(baseVideoName + ".jpg");
                        stream = new FileOutputStream(thumbnails);
                        // Saves the thumbnail as a JPEG at quality 80.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        videoValue.setThumbnail(thumbnails.getAbsolutePath());
                    } catch (IOException e) {
                        Timber.e(e, "on creating thumbnail");
                    } finally {
                        if (stream != null) {
                            IOUtils.closeQuietly(stream);
                        }
                    }
                }
                setValue(videoValue);
                // User input is reported only after setValue has notified the view listener.
                notifyUserInputListener();
            }
        }
        return false;
    }

    @Override
    protected void onClickInternal(View view) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public void clear() {
        // Clearing sets a new empty value, which also restores the default icon.
        SVideoValue value = new SVideoValue(getControlId());
        value.setEmpty(true);
        setValue(value);
    }
}
