/*
 * Downloads a report's URL into the reports storage. It can optionally save a record of the report
 * through ReportSaver. One timestamp, taken at construction, is used both to fill the report name
 * and for the saved record.
 */
package com.solrafen.norranex.asynctask;

import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SharedReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class ReportDownloader {

    private SharedReport report;
    private boolean needSave;
    private String formName;
    private Integer appDbId;
    private Date timeStamp;

    public ReportDownloader(SharedReport report, boolean needSave, String formName, Integer appDbId) {
        this.report = report;
        this.needSave = needSave;
        this.formName = formName;
        this.appDbId = appDbId;

        // Captured once so the name and the saved record agree even if load runs much later.
        this.timeStamp = Calendar.getInstance().getTime();
        // This changes the name on the SharedReport passed in, so the caller's object sees the
        // substituted name.
        replaceTags();
    }

    private void replaceTags() {
        // Every "TIMESTAMP" in the name is replaced with local date and time in "yyyy-MM-dd HH-mm"
        // form. The time uses a dash instead of a colon, so the name has no colon.
        report.name = report.name.replaceAll("TIMESTAMP", getReportPrettyTimeStamp());
    }

    private String getReportPrettyTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(timeStamp);
    }

    public File load() {
        File resultFile = null;
        try {
            resultFile = InternalStorageProvider.getInstance().getAppStorage().reports().newFile(report.name, 1);

            FileLoader loader = new FileLoader(report.url);
            resultFile = loader.load(resultFile);

            // The record is saved only after the download has succeeded.
            if (needSave) {
                ReportSaver reportSaver = new ReportSaver(report, timeStamp, formName, appDbId);
                reportSaver.save(resultFile);
            }

        } catch (Exception e) {
            Timber.e(e, "On file save");
            // On any failure, including one while saving, the partial file is deleted and null is
            // returned, so a non-null result means the download completed.
            if (resultFile != null) {
                resultFile.delete();
                resultFile = null;
            }
        }
        return resultFile;
    }
}
