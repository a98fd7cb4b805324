/*
 * Adapts the drawing canvas in DrawView into a form control that has an id, visibility and enabled
 * state but holds no value: setValue ignores its input and getValue returns null. It adds two
 * app-menu actions. Share saves the current drawing as a PNG in app picture storage and offers it
 * through a chooser with a file-provider Uri. Clear wipes the canvas. On back press, unsaved
 * strokes trigger a confirmation dialog. If the user confirms, ignoreChanges is set and the
 * activity's back press is repeated so that the second pass goes through.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SDrawView extends DrawView implements ViewLifecycleListener, BackButtonListener, SView, WantToAppMenu {
    private AlertDialog dialog = null;
    private boolean ignoreChanges;
    private String controlId;

    public static SDrawView createView(Context context, Control control) {
        control.getFrame();

        AppTheme theme = NorranexApplication.getAppTheme();
        // The canvas fills its parent and takes its foreground and background colours from the app
        // theme, while the drawing page itself is always white.
        DrawView.Options options = new DrawView.Options();
        options.width = ViewGroup.LayoutParams.MATCH_PARENT;
        options.height = ViewGroup.LayoutParams.MATCH_PARENT;
        options.foregroundColor = theme.getForegroundColor();
        options.backgroundColor = theme.getBackgroundColor();
        options.pageColor = Color.WHITE;

        SDrawView result = new SDrawView(context, options);
        result.setControlId(control.getControlId());
        return result;
    }

    public SDrawView(Context context, Options options) {
        super(context, options);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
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
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> result = new ArrayList<>();

        CustomMenuItem menuItemShare = new CustomMenuItem();
        menuItemShare.action = new Runnable() {
            public void run() {
                // Every failure while saving or sharing is caught and logged, so tapping Share
                // cannot crash the screen.
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");

                    File file = saveBitmap();
                    // The file is exposed through the file provider, and the receiving app is
                    // granted read access to that Uri before the chooser starts.
                    Uri uri = FileUtils.convertUriForFileProvider(getContext(), file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    FileUtils.grantUriPermissionForFileProvider(getContext(), uri, share);

                    getContext().startActivity(Intent.createChooser(share, com.solrafen.norranex.utils.Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception e) {
                    Timber.e(e, "On share drawing");
                }
            }
        };

        menuItemShare.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_share_mtrl_alpha, null);
        result.add(menuItemShare);

        CustomMenuItem menuItemClear = new CustomMenuItem();
        menuItemClear.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clear_white_48dp, null);
        menuItemClear.action = new Runnable() {
            public void run() {
                clear();
            }
        };
        result.add(menuItemClear);
        return result;
    }

    /**
     * This method writes the current canvas to a new PNG named after the current time in
     * milliseconds; PNG is lossless, so the quality value of 100 has no effect.
     */
    private File saveBitmap() throws IOException {
        File dst = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");
        dst.createNewFile();
        FileOutputStream out = new FileOutputStream(dst);

        Bitmap image = getBitmap();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return dst;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The base DrawView gets the first chance to consume the back press; the dialog is only
        // shown when it did not, the canvas has changes and the user has not already confirmed
        // leaving.
        boolean result = onBackPressed();
        if (!result && hasChanges() && !ignoreChanges) {
            // Returning true consumes the back press while the dialog is open, so the screen stays
            // until the user chooses.
            result = true;
            dialog = new AlertDialog.Builder(getContext())
                    .setMessage(com.solrafen.norranex.utils.Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost."))
                    .setCancelable(false)
                    .setNegativeButton(com.solrafen.norranex.utils.Utils.getLocalString("cancelButton", "Cancel"), (dialog, id) -> {
                        dialog.dismiss();
                        // Cancel leaves ignoreChanges false, so the next back press asks again.
                        ignoreChanges = false;
                    })
                    .setPositiveButton(com.solrafen.norranex.utils.Utils.getLocalString("okButton", "okButton"), (dialog, id) -> {
                        dialog.dismiss();
                        // The flag is set before the activity's onBackPressed runs, because that
                        // call comes back into this method and must now pass without showing a
                        // second dialog.
                        ignoreChanges = true;

                        Context context = getContext();
                        if (context instanceof Activity) {
                            ((Activity) context).onBackPressed();
                        }
                    })
                    .create();
            dialog.show();
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        // An open dialog is dismissed when the view is destroyed so it does not outlive its
        // window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
