/*
 * Handles report results from a submission with visible feedback: it gathers every report from the
 * action results, then follows the report's sharing mode to download at once, ask the user through
 * a dialog first, or skip. Downloads run one after another on an IO thread while a progress dialog
 * is shown, and each finished file is either just kept or, when viewing was asked for, opened
 * through a chooser of installed viewer apps. The sharedReports field is rebuilt on each
 * handleResults call and read later by downloadReports, including from dialog callbacks, so a
 * second call before a dialog is answered replaces the list that dialog will download.
 */
package com.solrafen.norranex.submit.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.asynctask.ReportDownloader;
import com.solrafen.norranex.submit.Report;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.ui.activities.BaseSplashScreen;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class VisibleReportHandler implements SharedReportHandler {

    private final Context context;
    /**
     * Created on first use and reused on later downloads.
     */
    private ProgressDialog dlg;
    private List<SharedReport> sharedReports;
    private Report report;

    public VisibleReportHandler(Context context, Report report) {
        this.context = context;
        this.report = report;
    }

    @Override
    public void handleResults(List<ActionResult> results) {
        // Unlike the silent handler this keeps duplicates in a list, so a report returned by two
        // actions is downloaded twice.
        sharedReports = new ArrayList<>();
        for (ActionResult result : results) {
            if (result.hasReports() && !result.getReports().isEmpty()) {
                sharedReports.addAll(result.getReports());
            }
        }
        // BY_INPUT_CHOICE relies on the precomputed isInputSelected flag rather than reading form
        // values, and modes not listed here do nothing.
        switch (report.sharingMode) {
            case ALWAYS:
                downloadReports(true);
                break;
            case SAVE:
                downloadReports(false);
                break;
            case BY_INPUT_CHOICE:
                if (report.isInputSelected) {
                    downloadReports(true);
                }
                break;
            case SAVE_OPTIONAL_VIEW:
                showOkViewReportActionDialog(isViewReport -> downloadReports(isViewReport));
                break;
            case BY_USER_CHOICE:
                showChooseReportActionDialog(isViewReport -> downloadReports(isViewReport));
                break;
        }
    }

    /**
     * Told whether the downloaded reports should also be opened after saving.
     */
    private interface Callback {
        void onDownload(final boolean viewReport);
    }

    /**
     * OK downloads without viewing and View downloads then opens; closing the dialog another way
     * calls neither button, so nothing is downloaded.
     */
    private void showOkViewReportActionDialog(Callback callback) {
        new AlertDialog.Builder(context).setMessage(Utils.getLocalString("formSubmissionSuccessMessage"))
                .setTitle(Utils.getLocalString("formSubmissionTitle"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> callback.onDownload(false))
                .setNeutralButton(Utils.getLocalString("viewButton", "View"), (dialog, which) -> callback.onDownload(true))
                .show();
    }

    /**
     * The first option starts checked. Position 0 downloads and opens, position 1 downloads only,
     * and position 2 matches neither branch, so nothing is downloaded; backing out of the dialog
     * also skips the download.
     */
    private void showChooseReportActionDialog(Callback callback) {
        final CharSequence[] items =
                {Utils.getLocalString("viewAndSaveReport", "View and save"), Utils.getLocalString("justSaveReport", "Just save"), Utils.getLocalString("nothingDoWithReport", "Nothing")};
        new AlertDialog.Builder(context).setTitle(report.reportDialogTitle).setSingleChoiceItems(items, 0, null)
                .setPositiveButton(Utils.getLocalString("OkButton", "Ok"), (dialog, which) -> {
                    final int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (selectedPosition == 0) {
                        callback.onDownload(true);
                    } else if (selectedPosition == 1) {
                        callback.onDownload(false);
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Pairs a downloaded file, null when the download failed, with the content type used to open
     * it.
     */
    static class ReportResult {
        String type;
        File file;

        ReportResult(String type, File file) {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * concatMap keeps downloads sequential and in list order; each load runs on an IO thread and
     * results arrive on the main thread, where toasts and activity starts happen. The progress
     * dialog is hidden on completion or on the first error, and an error ends the stream, so
     * reports after it are not downloaded.
     */
    private void downloadReports(final boolean needShow) {
        int appDbId = NorranexApplication.getConfig().getAppDbId();
        showProgress();
        // The lambda parameter report shadows the field, which is why the form name is read
        // through this.report.
        Observable.fromIterable(sharedReports).concatMap(report -> {
            final File file = new ReportDownloader(report, true, this.report.formName, appDbId).load();
            return Observable.just(new ReportResult(report.type.getValue(), file));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<ReportResult>() {
            @Override
            public void onNext(ReportResult result) {
                // A null file is a per-report failure: it shows a toast and the remaining reports
                // still download, unlike a thrown error.
                if (result.file == null) {
                    Toast.makeText(context, "Report download failed", Toast.LENGTH_LONG).show();
                } else if (needShow) {
                    viewReport(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                Timber.e(e, "Report download failed");
                Toast.makeText(context, "Report download failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
                hideProgress();
            }
        });
    }

    private void showProgress() {
        // A dialog from an earlier download is shown again instead of creating a second one.
        if (dlg == null) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        } else {
            dlg.show();
        }
    }

    private void hideProgress() {
        // Any exception while dismissing is logged and swallowed so the observer's completion and
        // error paths do not fail.
        try {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            Timber.e(e, "onPostExecute");
        }
    }

    private void viewReport(VisibleReportHandler.ReportResult result) {
        if (!filterAppAndShowChooser(result)) {
            Timber.e("No viewers");
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one ACTION_VIEW intent per resolving activity, each bound to that activity's package
     * and granted read access to the file-provider URI, skipping this app's splash screen. The
     * first target becomes the chooser's main intent and the rest its initial intents. Returns
     * false when nothing resolves or only the splash screen does; e.g. the splash screen plus two
     * viewers gives a chooser offering the two viewers.
     */
    private boolean filterAppAndShowChooser(VisibleReportHandler.ReportResult result) {
        Intent share = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileUtils.convertUriForFileProvider(context, result.file);
        List<Intent> allOpenables = new ArrayList<>();
        share.setDataAndType(uri, result.type);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Flags of 0 do not restrict the query to default-category activities.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(share, 0);
        if (!activities.isEmpty()) {
            for (ResolveInfo info : activities) {
                // never offer this app's own splash screen as a viewer
                if (info.activityInfo.name.equals(BaseSplashScreen.class.getName())) {
                    continue;
                }
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(uri, result.type);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.setPackage(info.activityInfo.packageName);
                allOpenables.add(target);
            }
            if (allOpenables.isEmpty()) {
                return false;
            }
            // remove(0) takes the first target out so it is not offered a second time in the extra
            // array.
            Intent chooserIntent = Intent.createChooser(allOpenables.remove(0), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allOpenables.toArray(new Parcelable[allOpenables.size()]));
            context.startActivity(chooserIntent);
            return true;
        }
        return false;
    }
}
