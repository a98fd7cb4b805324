/*
 * Form input holding one image value for a photo or drawing control, shown as the view's image.
 * createView builds it from a control description: DrawingInput controls get the drawing type, and
 * scale type, required flag and photo resolution are copied over. A click goes to the registered
 * button listener. The host later passes the launched activity's outcome to onActivityResult,
 * which turns a camera file, a library or cloud image, or a drawing path into a new value. Photos
 * pass through handleResult, which compresses them when a resolution is set, and each accepted
 * result ends in setValue followed by a user-input notification.
 */
package com.solrafen.norranex.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.BasePhotoInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.Scalable;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.MultiplePhotoInput.MultiplePhotoPresenter;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.values.SImageValue;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView")
public class SImageInputView extends ImageIconInputView<SImageValue> implements View.OnClickListener, HasSerializableState,
        SCanBeChanged, SCanBeCleared, SView<SImageValue>, WaitActivityResult {

    /**
     * Set once by init; getState and loadState act only when it is 2.
     */
    private int type;
    /**
     * Starts as an empty value so getValue and isEmpty have something to read before any setValue
     * call.
     */
    private SImageValue value = SImageValue.createEmpty();
    /**
     * Brush settings reported back by the drawing activity; clear resets both to these same
     * defaults, black and 10.
     */
    private int brushColor = Color.BLACK;
    private float brushSize = 10;
    /**
     * Photo resolution setting copied from a BasePhotoInput; 0 means no compression (see
     * needCompression), and a positive value is turned into a pixel size by
     * MultiplePhotoPresenter.
     */
    private int resolution = 0;

    public SImageInputView(Context context, int type) {
        super(context);
        init(type);
    }

    private void init(int type) {
        this.type = type;
        // type 2 is a drawing input, type 1 a photo input
        int iconResourceId = (2 == type) ?
                R.drawable.ic_input_drawing : R.drawable.ic_input_photo;
        initIconResourceId(iconResourceId);
    }

    public int getType() {
        return type;
    }

    public static SImageInputView createView(Context context, Control imageButton) {
        // Every control that is not a DrawingInput gets type 1; scale type falls back to FIT_XY
        // for non-Scalable controls, and resolution stays 0 unless the control is a
        // BasePhotoInput.
        int imageButtonType = (imageButton instanceof DrawingInput) ? 2 : 1;
        SImageInputView buttonView = new SImageInputView(context, imageButtonType);
        buttonView.setControlId(imageButton.getControlId());

        ImageView.ScaleType scaleType = imageButton instanceof Scalable ? ((Scalable) imageButton).getImageScaleType()
                : ImageView.ScaleType.FIT_XY;
        buttonView.setScaleType(scaleType);
        if (imageButton instanceof FormInput) {
            FormInput input = (FormInput) imageButton;
            buttonView.setRequired(input.isRequired());
        }
        if (imageButton instanceof BasePhotoInput) {
            buttonView.resolution = ((BasePhotoInput)imageButton).getResolution();
        }
        return buttonView;
    }

    @Override
    public SImageValue getValue() {
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue sValue) {
        // A null input becomes a fresh empty value carrying this control id, so the field is not
        // left null.
        if (sValue == null) {
            value = SImageValue.createEmpty();
            value.setControlId(getControlId());
        } else {
            value = sValue.clone(getControlId());
        }
        final String path = value.getPath();
        // A blank path counts as empty even when the value is not flagged empty, so the image is
        // hidden in both cases.
        if (value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }
        // The listener hears about every call, including clears and programmatic loads, not only
        // user input.
        notifyViewListener(value);
    }

    @Override
    protected void onClickInternal(View v) {
        // Opening the camera, library or drawing screen is left to the listener; the outcome
        // returns through onActivityResult.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(final SBundle result) {
        // Results for other controls return false so the caller can try another view; a matching
        // id returns true even when the result was cancelled or its type is unknown.
        if (!getControlId().equals(result.getControlId())) {
            return false;
        }
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Bundle bundle = result.getBundle();
            // A missing type reads as the empty string, matches no case and is ignored.
            switch (bundle.getString("activityResultType", "")) {
                case "takePhotoOption":
                    // The camera writes to the path stored under EXTRA_OUTPUT; with no path there
                    // is nothing to keep.
                    String outputPath = bundle.getString(MediaStore.EXTRA_OUTPUT);
                    File file = outputPath != null ? new File(outputPath) : null;
                    if (file != null) {
                        handleResult(file);
                    }
                    break;
                case "chooseLibraryOption":
                    // Library picks are copied into the app's picture storage before being used as
                    // the value.
                    file = copyPictureFromLibrary(result.getData().getData());
                    if (file != null) {
                        handleResult(file);
                    }
                    break;
                case "cloudOption":
                    final Uri uri = result.getData().getData();
                    if (uri != null) {
                        final String mimeType = FileUtils.getMimeType(getContext(), uri);
                        // Cloud picks are accepted only when their MIME type is an image; other
                        // files are dropped without notice.
                        if (FileUtils.isImageMimeType(mimeType)) {
                            file = copyPictureFromLibrary(uri);
                            if (file != null) {
                                handleResult(file);
                            }
                        }
                    }
                    break;
                case "drawPhotoOption":
                    // The drawing screen returns a file path directly, so this branch skips
                    // copying and compression; missing brush extras keep the current size and
                    // colour.
                    Bundle extras = result.getData().getExtras();
                    if (extras != null) {
                        // A missing image_uri gives an empty path, which setResult turns into an
                        // empty value.
                        String imagePath = extras.getString("image_uri", "");
                        brushSize = result.getData().getExtras().getFloat("stroke_width", brushSize);
                        brushColor = result.getData().getExtras().getInt("brush_color", brushColor);
                        setResult(imagePath);
                    }
                    break;
            }
        }
        return true;
    }

    private void setResult(String imagePath) {
        // The new value is marked empty exactly when the path is null or empty, applied through
        // setValue, then reported as user input.
        SImageValue value = new SImageValue();
        value.setPath(imagePath);
        value.setEmpty(StringUtils.isEmpty(imagePath));
        setValue(value);
        notifyUserInputListener();
    }

    private void handleResult(File file) {
        // Camera, library and cloud photos all pass through here.
        if (needCompression()) {
            compressPhoto(file);
        } else {
            setResult(file.getAbsolutePath());
        }
    }

    private void compressPhoto(File photo) {
        // The compressed copy goes to a new picture file, sized by the pixel value derived from
        // resolution; on IOException the error is logged and the current value is kept.
        int resolutionInPx = MultiplePhotoPresenter.getResolutionInPx(resolution);
        File imageFile = getImageFile();
        String path;
        try {
            path = new Compressor()
                    .setMaxSize(resolutionInPx)
                    .compressToFile(photo, imageFile)
                    .getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e);
            return;
        }
        setResult(path);
    }

    private File getImageFile(){
        // Names the file with the current time in milliseconds; a second call in the same
        // millisecond gets the next free name, so the compressed copy never replaces its source.
        return InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".jpg", 1);
    }

    private File copyPictureFromLibrary(Uri uri) {
        // Returns null when no target file could be made or the copy throws; callers then keep the
        // previous value.
        File file = getImageFile();
        if (file == null) {
            return null;
        }
        try {
            InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
            FileUtils.writeStreamToFile(inputStream, file);
            return file;
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    @Override
    public void clear() {
        // Empties a value from getValue and applies it through setValue, so the image is hidden
        // and the listener is told; the brush is reset afterwards.
        SImageValue value = getValue();
        if (value == null) {
            return;
        }
        value.setEmpty(true);
        value.setPath(null);
        value.setTextValue(null);
        setValue(value);
        brushSize = 10;
        brushColor = Color.BLACK;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change and mirrors the enabled flag into the held value.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

     public int getBrushColor() {
        return brushColor;
    }

    public float getBrushSize() {
        return brushSize;
    }

    @Override
    public Serializable getState() {
        // Only drawing inputs have state to save, the brush colour and size; photo inputs return
        // null.
        if (type == 2) {
            ImageInputState state = new ImageInputState();
            state.brushColor = brushColor;
            state.brushSize = brushSize;
            return state;
        }
        return null;
    }

    @Override
    public void loadState(Serializable state) {
        // State of another class, or any state given to a photo input, is ignored.
        if (type == 2 && state instanceof  ImageInputState) {
            ImageInputState imageInputState = (ImageInputState) state;
            brushColor = imageInputState.brushColor;
            brushSize = imageInputState.brushSize;
        }
    }

    /**
     * Serializable holder passed from getState to loadState.
     */
    static class ImageInputState implements Serializable {
        private static final long serialVersionUID = -2436137255665191863L;
        int brushColor;
        float brushSize;
    }

    private boolean needCompression() {
        // Resolution 0 or below means the photo is used as is.
        return resolution > 0;
    }
}
