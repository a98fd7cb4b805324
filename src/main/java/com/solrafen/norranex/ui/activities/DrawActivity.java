/*
 * Hosts a drawing editor that returns the finished drawing as a PNG file path. Settings arrive as
 * intent extras or, after recreation, from saved state. When a background image must be sized,
 * measureImage reads its bounds off the main thread before the DrawView is built; otherwise the
 * view is built at once from the given width and height. Done saves the bitmap and returns its
 * path, brush color and stroke width with RESULT_OK, Back asks for confirmation and returns
 * RESULT_CANCELED, and Share sends a saved copy through a chooser. isImageLoaded gates both the
 * menu and the saving of the drawing on state save.
 */
package com.solrafen.norranex.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.draw.view.SignView;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Activity allows drawing to Draw View.
 */
public class DrawActivity extends com.solrafen.norranex.ui.activities.BaseActivity {

    /**
     * True once the view size is known and the DrawView is attached; until then the menu group
     * stays hidden and no drawing is written on state save.
     */
    private boolean isImageLoaded;

    private DrawView drawView;
    private String imageUrl;
    /**
     * Pixel size of the drawing area, taken from the extras or from the measured image.
     */
    private int srcWidth;
    private int srcHeight;
    private float strokeWidth;
    private int brushColor;

    private boolean isTransparentDrawing;
    private String inputName;
    private boolean sharingEnabled;
    private boolean needKeepAspectRatio;

    ProgressBar progressBar;

    @Override
    public void handleCreate(Intent intent, Bundle savedInstanceState) {
        inflateContent(R.layout.draw_activity_layout);
        progressBar = findViewById(R.id.progress_bar);

        Bundle bundle;
        // Saved state uses the same keys as the extras, so one reader handles both.
        if (savedInstanceState == null) {
            bundle = intent.getExtras();
        } else {
            bundle = savedInstanceState;
        }
        obtainParameters(bundle);
        setTitle(inputName);
        // Measurement is skipped when a previous instance already finished it, when the caller
        // asks to keep the aspect ratio, or when there is no image; in those cases the size from
        // the bundle is used as-is.
        if (!isImageLoaded && !needKeepAspectRatio && StringUtils.isNotBlank(imageUrl)) {
            measureImage(imageUrl);
        } else {
            isImageLoaded = true;
            attachDrawViewToContainer();
        }
    }

    private void obtainParameters(Bundle bundle) {
        imageUrl = bundle.getString("image_uri", "");
        srcWidth = bundle.getInt("src_width", 0);
        srcHeight = bundle.getInt("src_height", 0);
        strokeWidth = bundle.getFloat("stroke_width", 10);
        brushColor = bundle.getInt("brush_color", Color.BLACK);
        isTransparentDrawing = bundle.getBoolean("transparent_drawing", false);
        sharingEnabled = bundle.getBoolean("is_share_enabled", true);
        // needKeepAspectRatio and drawInputName are not written to saved state, so after
        // recreation they fall back to false and "Draw input".
        needKeepAspectRatio = bundle.getBoolean("needKeepAspectRatio", false);
        isImageLoaded = bundle.getBoolean("isImageLoaded", false);
        inputName = bundle.getString("drawInputName", "Draw input");
    }

    private void measureImage(String url) {
        progressBar.setVisibility(View.VISIBLE);

        Single.<String>create(e -> {
            // Strings not starting with http are taken as local file paths and passed through
            // unchanged.
            if (!url.startsWith("http"))
            {
                e.onSuccess(url);
                return;
            }

            File file;
            try {
                // Downloads through Glide and blocks until the file is ready, which is why the
                // chain subscribes on the io scheduler.
                file = GlideApp.with(this).asFile().load(url).submit().get();
            } catch (Exception ex) {
                e.onError(ex);
                return;
            }

            // Skips emitting if the subscriber disposed during the download.
            if (!e.isDisposed()) {
                e.onSuccess(file.getAbsolutePath());
            }
        }).map(path -> {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            final boolean rotateImage;
            try {
                rotateImage = needRotateImage(path);
            } catch (IOException e) {
                // Wraps the checked exception so it reaches onError like any other failure.
                throw Exceptions.propagate(e);
            }

            // Pairs are read as (height, width) in onSuccess. A 4000x3000 file with EXIF rotation
            // 90 gives (4000, 3000), so srcHeight is 4000 and srcWidth is 3000; without rotation
            // it gives (3000, 4000), so srcHeight is 3000 and srcWidth is 4000.
            return rotateImage ? new Pair<>(o.outWidth, o.outHeight) : new Pair<>(o.outHeight, o.outWidth);
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<Pair<Integer, Integer>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Pair<Integer, Integer> o) {
                        srcHeight = o.first;
                        srcWidth = o.second;
                        isImageLoaded = true;
                        progressBar.setVisibility(View.GONE);
                        attachDrawViewToContainer();
                        // Rebuilds the menu so the draw group appears now that isImageLoaded is
                        // true.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        showError("Image failed to load");
                    }
                });
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void attachDrawViewToContainer() {
        final DrawView.Options options = new DrawView.Options();
        final AppTheme appTheme = NorranexApplication.getAppTheme();
        options.width = srcWidth;
        options.height = srcHeight;
        options.backgroundColor = appTheme.getBackgroundColor();
        options.foregroundColor = appTheme.getForegroundColor();
        // White page unless transparent drawing was requested.
        options.pageColor = isTransparentDrawing ? Color.TRANSPARENT : Color.WHITE;

        drawView = new DrawView(this, options);
        drawView.setImageUrl(imageUrl);
        // The cast truncates, so a stroke width of 10.7 becomes 10.
        drawView.setStrokeWidth((int)strokeWidth);
        drawView.setBrushColor(brushColor);
        getContentContainer().addView(drawView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isImageLoaded) {
            try {
                // The current drawing is written to a new PNG and its path replaces imageUrl, so
                // the recreated activity shows the drawing rather than the original image; if
                // writing fails, the previous imageUrl is saved.
                imageUrl = saveBitmap(false).getAbsolutePath();
            } catch (IOException e) {
                Timber.e(e, "onSaveInstanceState");
            }
        }
        outState.putBoolean("isImageLoaded", isImageLoaded);
        outState.putString("image_uri", imageUrl);
        outState.putInt("src_width", srcWidth);
        outState.putInt("src_height", srcHeight);
        // the draw view does not exist yet while the image is still being measured
        outState.putFloat("stroke_width", drawView != null ? drawView.getStrokeWidth() : strokeWidth);
        outState.putInt("brush_color", drawView != null ? drawView.getBrushColor() : brushColor);
        outState.putBoolean("transparent_drawing", isTransparentDrawing);
        outState.putBoolean("is_share_enabled", sharingEnabled);
    }

    private File saveBitmap(boolean saveForSending) throws IOException {
        // Each call creates a new file in the app's pictures storage, named after the current time
        // in milliseconds.
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");
        file.createNewFile();

        try (FileOutputStream fos = new FileOutputStream(file)) {
            Bitmap bitmap = drawView.getBitmap();
            // PNG is lossless, so the quality argument of 100 has no effect; the
            // try-with-resources block closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return file;
    }

    private void updateSignViewLayout() {
        // Called from done() only when an image path is set, just before the drawing is hidden and
        // saved.
        final SignView signView = drawView.getSignView();
        final ViewGroup.LayoutParams layoutParams = signView.getLayoutParams();
        layoutParams.width = srcWidth;
        layoutParams.height = srcHeight;
        signView.setLayoutParams(layoutParams);
        signView.forceLayout();
        signView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.draw_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Draw actions stay hidden until the image is measured; share also needs sharing to be
        // enabled.
        menu.setGroupVisible(R.id.menu_draw_group, isImageLoaded);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
        shareMenuItem.setVisible(isImageLoaded && sharingEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_done:
                done();
                handled = true;
                break;
            case R.id.menu_clear:
                drawView.clear();
                handled = true;
                break;
            case R.id.menu_share: {
                share();
                handled = true;
                break;
            }
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private void saveBitmapAfterDelay() {
        // Runs on the main looper after 800 ms, hiding the progress bar and then saving.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                save();
            }
        }, 800);
    }

    private void save() {
        try {
            Intent data = new Intent();
            // The result extras use the same keys as the input extras.
            data.putExtra("image_uri", saveBitmap(true).getAbsolutePath());
            data.putExtra("brush_color", drawView.getBrushColor());
            data.putExtra("stroke_width", drawView.getStrokeWidth());
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            Timber.e(e, "On save drawing");
            // On failure the activity stays open and the hidden draw view is shown again, so
            // drawing can continue.
            drawView.setVisibility(View.VISIBLE);
        }
    }

    private void done() {
        // The sign view is resized only when a background image was given.
        if (!imageUrl.isEmpty() ) {
            updateSignViewLayout();
        }
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        // The draw view stays hidden behind the progress bar while the delayed save runs; save()
        // shows it again only if saving fails.
        drawView.setVisibility(View.GONE);

        saveBitmapAfterDelay();
    }

    private void share() {
        try {
            // Shares a separately saved copy; the drawing stays open and any failure is only
            // logged.
            File file = saveBitmap(false);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            Uri uri = FileUtils.convertUriForFileProvider(this, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // Temporary grant permission to the app which we will use to handle the intent
            FileUtils.grantUriPermissionForFileProvider(this, uri, intent);
            startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share Image")));
        } catch (Exception e) {
            Timber.e(e, "On share drawing");
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    protected void onBack() {
        // DrawView gets the first chance to consume Back; the exit confirmation is shown only when
        // it declines.
        if (drawView != null && drawView.onBackPressed()) {
            return;
        }
        String cancelConfirmationMessage = Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost.");
        String cancelButton = Utils.getLocalString("cancelButton", "Cancel");
        String okButton = Utils.getLocalString("okButton", "okButton");

        AlertDialog cancelDialog = new AlertDialog.Builder(this)
                .setMessage(cancelConfirmationMessage)
                .setCancelable(false)
                .setNegativeButton(cancelButton, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(okButton, (dialog, id) -> {
                    dialog.dismiss();
                    // Confirming the exit returns RESULT_CANCELED with an empty intent and closes
                    // the editor.
                    sendResult();
                }).create();
        cancelDialog.show();
    }

    private void sendResult() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * EXIF rotations of 90 or 270 degrees mean width and height are swapped; a missing orientation
     * tag counts as normal.
     */
    private static boolean needRotateImage(String imagePath) throws IOException {
        final ExifInterface ei = new ExifInterface(imagePath);
        final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
    }
}
