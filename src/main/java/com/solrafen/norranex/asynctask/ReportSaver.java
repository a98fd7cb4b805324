/*
 * Builds a string map describing a downloaded report and adds it to the DataSourceManager store.
 * The map holds form and report ids, name, content type, an icon reference, UTC-style timestamp
 * and date strings, and the completion flag. The URL and local path are included only for complete
 * reports.
 */
package com.solrafen.norranex.asynctask;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.ui.view.SharedReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

public class ReportSaver {

    private final SharedReport report;
    private final Date timeStamp;
    private final String formName;
    private final Integer appDbId;

    ReportSaver(SharedReport report, Date timeStamp, String formName, Integer appDbId) {
        this.report = report;
        this.timeStamp = timeStamp;
        this.formName = formName;
        this.appDbId = appDbId;
    }

    public void save(File resultFile) {
        String timestamp = getReportSystemTimeStamp();
        String date = getReportDate();

        Map<String, String> contents = new HashMap<>();

        int picId;
        switch (report.type) {
            case PDF:
                picId = R.drawable.document_pdf;
                break;
            case XLS:
                picId = R.drawable.document_xls;
                break;
            case INVALID:
                picId = 0;
                break;
            default:
                picId = -1;
                break;
        }

        String icon = "drawable://" + String.valueOf(picId);

        contents.put("formId", report.formId);
        contents.put("reportName", report.name);
        contents.put("reportContentType", report.type.getValue());
        contents.put("reportContentTypeEnum", report.type.getTitle());
        contents.put("formName", formName);
        contents.put("timestamp", timestamp);
        contents.put("date", date);
        contents.put("icon", icon);
        contents.put("isComplete", String.valueOf(report.isComplete));
        contents.put("reportId", String.valueOf(report.reportId));
        // Integer.toString unboxes appDbId, so a null id throws here, outside the try below.
        contents.put("appDbId", Integer.toString(appDbId));

        // Incomplete reports are stored without a URL or local path.
        if (report.isComplete) {
            contents.put("reportUrl", report.url);
            contents.put("localPath", resultFile.getPath());
        }

        try {
            // Failures while storing are only logged, so the caller gets no signal that the record
            // was not saved.
            DataSourceManager.getInstance().add(-1, contents);
        } catch (Exception e) {
            Timber.e(e, "on saveReportToDataSource");
        }
    }

    private String getReportSystemTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z", Locale.US);
        // getAvailableIDs(0) lists zones whose raw offset is zero, and the first one is used. The
        // result therefore shows zero-offset time, with seven literal zeros as the fraction and
        // the zone offset from 'Z', such as +0000.
        String[] ids = TimeZone.getAvailableIDs(0);
        dateFormat.setTimeZone(TimeZone.getTimeZone(ids[0]));
        return dateFormat.format(timeStamp);
    }

    private String getReportDate() {
        // The time of day is a literal midnight in the pattern, so only the date part comes from
        // timeStamp, taken in the same zero-offset zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        String[] ids = TimeZone.getAvailableIDs(0);
        dateFormat.setTimeZone(TimeZone.getTimeZone(ids[0]));
        return dateFormat.format(timeStamp);
    }

}
