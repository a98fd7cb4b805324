/*
 * Background file download built on FileLoader, with an optional blocking progress dialog.
 * Subclasses choose the destination through setDst before doInBackground runs. A failure is
 * recorded in hasErrors rather than thrown, and subclasses read it in onPostExecute.
 */
package com.solrafen.norranex.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.norranex.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {
    protected boolean showProgressDlg;
    protected ProgressDialog dlg = null;
    protected Context context;

    private final FileLoader loader;
    private File dst = null;
    private boolean hasErrors = false;

    public FileDownloadTask(Context context, String url, boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.context = context;
        this.loader = new FileLoader(url);
    }

    @Override
    protected void onPreExecute() {
        // Reset at the start of each run so the error state describes only this download.
        hasErrors = false;

        if (showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        // A null dst lets FileLoader pick a cached file under downloads. On failure the unchanged
        // dst is returned, so callers must check isHasErrors and not only the result.
        File res = getDst();
        try {
            res = loader.load(res);
        } catch (Exception e) {
            hasErrors = true;
            Timber.e(e, "On file save");
        }
        return res;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File result) {
        try {
            // The dialog may already be gone or its window detached, so dismissal errors are
            // logged and ignored.
            if (showProgressDlg && dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            Timber.e(e, "onPostExecute");
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    protected String getUrl() {
        return loader.getUrl();
    }
}
