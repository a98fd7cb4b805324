/*
 * Collects shareable content from a form and starts sharing it. execute starts a ShareAsyncTask,
 * handing the start to the FormView's updateValue as a callback when the parent is a form. The
 * task shows a progress dialog, then gathers an optional screenshot and the non-empty values of
 * sharing-enabled controls in the background. Afterwards it either opens ShareInputListActivity
 * with those items, or, for predefined-only sharing, sends a text intent built from the button's
 * email, subject and message.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.ui.activities.ShareInputListActivity;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShareSubmit implements Executor {
    private ShareButton shareButton;
    private SFormValue formValue;
    private SView view;
    private Context context;
    /**
     * Set in onPreExecute and dismissed in onPostExecute; stays null if showing the dialog failed.
     */
    private ProgressDialog dialog;
    private List<Control> buttons;
    private View parentView;

    public ShareSubmit(ShareButton shareButton, SView view, SFormValue formValue, List<Control> buttons, View parentView) {
        this.shareButton = shareButton;
        this.formValue = formValue;
        this.view = view;
        // The SView is cast to View to get its context, so every SView passed here must also be a
        // View.
        this.context = ((View) view).getContext();
        this.buttons = buttons;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        Runnable submitRunnable = new Runnable() {
            @Override
            public void run() {
                new ShareAsyncTask().execute();
            }
        };
        // Inside a FormView, starting the task is handed to updateValue as a callback; outside a
        // form it runs at once.
        if (parentView instanceof FormView) {
            FormView parent = (FormView) parentView;
            parent.updateValue(submitRunnable);
        } else {
            submitRunnable.run();
        }

    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If the dialog cannot be shown, the failure is only logged and dialog stays null,
                // which onPostExecute checks before dismissing.
                dialog = ProgressDialog.show(context, "", context.getString(R.string.loadingLabel), true);
            } catch (final Exception e) {
                Timber.e(e.getMessage());
            }

        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
            // For predefined-only sharing nothing is collected, because onPostExecute ignores the
            // result in that branch.
            if (!shareButton.isSharePredefinedOnly()) {
                ArrayList<SValue> shareItems = new ArrayList<>();
                if (shareButton.isAttachScreenshot()) {

                    try {
                        final ScreenshotRunnable screenshotRunnable = new ScreenshotRunnable();
                        Activity workingActivity = (Activity) context;
                        // The monitor is held before the runnable is posted. The runnable's notify
                        // then cannot run until wait releases the lock, so the wake-up cannot be
                        // lost. The loop also rechecks the flag after any early wake-up.
                        synchronized (screenshotRunnable) {
                            workingActivity.runOnUiThread(screenshotRunnable);
                            while (!screenshotRunnable.isScreenshotFinished()) {
                                screenshotRunnable.wait();
                            }
                        }
                        SImageValue imageValue = new SImageValue();
                        // The screenshot file's path is wrapped as an image value and placed first
                        // in the share list.
                        imageValue.setPath(screenshotRunnable.getScreenshot().getPath());
                        shareItems.add(imageValue);
                    } catch (final InterruptedException e) {
                        Timber.e(e.getMessage());
                        Toast.makeText(context, Utils.getLocalString("screenShotError", "Error while taking screenshot"), Toast.LENGTH_LONG).show();
                    }

                }

                // Only controls with sharing enabled count, and their values are added only when
                // present and non-empty. For example, with three controls where one has sharing
                // off and one has an empty value, just one value is added, after any screenshot.
                for (Control button : buttons) {
                    if (button.isSharingEnabled()) {
                        SValue value = formValue.getValueByControlId(button.getControlId());
                        if (value != null && !value.isEmpty()) {
                            shareItems.add(value);
                        }
                    }
                }
                return shareItems;
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SValue> result) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (final Exception e) {
                Timber.e(e.getMessage());
            }

            if (!shareButton.isSharePredefinedOnly()) {
                Intent intent = new Intent(context, ShareInputListActivity.class);
                // ArrayList is Serializable, so the items go through putExtra's Serializable
                // overload under the key shareItems.
                intent.putExtra("shareItems", result);
                intent.putExtra("shareButtonId", shareButton.getControlId());
                context.startActivity(intent);
            } else {


                // A plain-text ACTION_SEND with a one-element EXTRA_EMAIL array, shown through a
                // chooser titled by the localized share label.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareButton.getSubject());
                // User tags in the configured message are replaced with the current user's login
                // info before sending.
                String sharedMessage = UserLoginInfo.replaceUserTags(shareButton.getMessage(), NorranexApplication.getInstance().getUserInfo());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedMessage);
                context.startActivity(Intent.createChooser(shareIntent, Utils.getLocalString("shareOptionsTitle", "Share")));
            }
        }

        /**
         * Runs on the UI thread to capture the screen and signals the waiting background thread
         * through its own monitor.
         */
        private class ScreenshotRunnable implements Runnable {
            /**
             * Volatile so the background thread's loop check sees the update made on the UI
             * thread.
             */
            private volatile boolean screenshotFinished = false;
            private File screenshot;

            @Override
            public void run() {
                // Captures the root view of the SView, not just the button's own view.
                screenshot = ViewUtils.makeScreenShot(((View) view).getRootView());
                // The screenshot is assigned before the flag is set under the lock, so after
                // waking the background thread reads the finished file.
                synchronized (this) {
                    screenshotFinished = true;
                    notify();
                }
            }

            private boolean isScreenshotFinished() {
                return screenshotFinished;
            }

            public File getScreenshot() {
                return screenshot;
            }
        }
    }
}
