/*
 * Blocks the screen with a centred spinner for the duration of a task. Callers get an instance
 * only through show(), keep it, and must dismiss it themselves, since the user cannot cancel it.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over the whole screen that keeps the user from touching it while work runs.
 */
public class FullScreenProgressDialog extends Dialog {

    /**
     * Private, so every instance is shown as soon as it is made.
     */
    private FullScreenProgressDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        FrameLayout content = new FrameLayout(activity);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        // BACK and taps outside do not close it; only dismiss() does.
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            // A transparent window stretched to full size leaves only the spinner visible, while
            // the dialog still covers and catches every touch.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Returns the shown dialog so the caller can dismiss it when the work ends.
     */
    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
