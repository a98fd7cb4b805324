package com.solrafen.norranex.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import java.util.Objects;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView")
public class SImageView extends ImageView implements SCanBeCleared, SView<SImageValue> {

    protected String controlId;
    private SImageValue value;
    private String defaultImageUrl;
    private String path = null; //last loaded path, to skip reloading the same image

    public SImageView(Context context) {
        super(context);
    }

    public SImageValue getValue() {
        return value;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    public void setValue(SImageValue sValue) {
        // sValue must not be null; the stored clone is tagged with this view's control id.
        value = sValue.clone(getControlId());
        String imagePath;
        if (value.isEmpty()) {
            imagePath = getDefaultImageUrl();
        } else {
            imagePath = value.getPath();
        }
        loadImage(imagePath);
    }

    public void loadImage(String imagePath) {
        // Objects.equals also matches two nulls, so repeating a clear with no default image does
        // no work.
        if (Objects.equals(imagePath, path)) {
            return;
        }
        path = imagePath;
        // A null path removes both the drawable and any pending Glide request.
        if (imagePath == null) {
            setImageDrawable(null);
            GlideApp.with(this).clear(this);
        } else {
            if (imagePath.startsWith("drawable://")) {
                String resIdText = imagePath.substring("drawable://".length());
                int resID;
                try {
                    resID = Integer.parseInt(resIdText);
                } catch (NumberFormatException e) {
                    Timber.e(e);
                    return;
                }
                // waitForLayout defers loading until the view has a size, and clearOnDetach drops
                // the request when the view leaves the window.
                GlideApp.with(this)
                        .load(resID)
                        .into(this)
                        .waitForLayout()
                        .clearOnDetach();
            } else {
                GlideApp.with(this).load(imagePath)
                        .into(this)
                        .waitForLayout()
                        .clearOnDetach();
            }
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public static SImageView createView(Context context, Image imageButton) {
        SImageView imageView = new SImageView(context);
        imageView.setControlId(imageButton.getControlId());
        ScaleType scaleType = imageButton.getImageScaleType();
        imageView.setScaleType(scaleType);
        imageView.setDefaultImageUrl(imageButton.getImageUrl());
        return imageView;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void clear() {
        // With no value yet it falls back to the default image; otherwise the value is marked
        // empty so setValue shows the default image.
        SImageValue value = getValue();
        if (value == null) {
            loadImage(getDefaultImageUrl());
            return;
        }
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }

}
