/*
 * Produces a local file for a report list item, either by reusing a stored download or by fetching
 * a fresh link and downloading it. The raw values isComplete, reportUrl, localPath and reportId in
 * the item drive that choice. Each network step updates the item and writes it back through
 * DataSourceManager, so the next call can reuse the result. The steps are Singles that run on the
 * subscriber's thread and are chained by flatMap, so a failure at any step ends the chain with
 * that error.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;

import io.reactivex.Single;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FormReportListInteractorImpl implements FormReportListInteractor {

    @Override
    public Single<File> getReport(final DatasourceItem reportItem, final NewNorranexRequestor requestor) {
        // A remake is needed only when isComplete exists and is not "true" (the comparison ignores
        // case). For example, "false" triggers a remake, while a missing key goes to the cached
        // path.
        boolean needRemakeReport = reportItem.getRawValues().containsKey("isComplete") &&
                !Boolean.parseBoolean((String) reportItem.getRawValues().get("isComplete"));

        if (needRemakeReport) {
            return getReportLink(reportItem, requestor)
                    .flatMap(url -> saveReportLink(url, reportItem))
                    .flatMap(url -> downloadReport(url, reportItem));
        } else {
            return Single.just(reportItem).flatMap(item -> {
                String localPath = (String) item.getRawValues().get("localPath");
                // Falls back to downloading from the stored reportUrl when no local path is
                // recorded or the file no longer exists.
                if (StringUtils.isNotBlank(localPath) && FileUtils.isFileExists(localPath)) {
                    return Single.just(new File(localPath));
                } else {
                    return downloadReport((String) reportItem.getRawValues().get("reportUrl"), item);
                }
            });
        }
    }

    private Single<String> getReportLink(DatasourceItem reportItem, NewNorranexRequestor requestor) {
        return Single.create(emitter -> {
            String reportId = (String) reportItem.getRawValues().get("reportId");
            try {
                String reportLink = requestor.getReportLink(reportId);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(reportLink);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    private Single<String> saveReportLink(String url, DatasourceItem reportItem) {
        return Single.create(emitter -> {
            try {
                DataSource dataSource = getReportListDataSource();
                DataSourceUtils.fillDataSourceItem(dataSource, reportItem, "reportUrl", url);
                DataSourceUtils.fillDataSourceItem(dataSource, reportItem, "isComplete", String.valueOf(true));
                DataSourceUtils.fillDataSourceItem(dataSource, reportItem, "localPath", "");
                // isComplete is set to true and localPath is cleared before the download, so the
                // stored item already points at the new link. The update uses the same data source
                // id as getReportListDataSource.
                DataSourceManager.getInstance().update(Integer.valueOf(-1), reportItem.getPrimaryKey(), reportItem.getRawValues(), false);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(url);
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    private Single<File> downloadReport(String url, DatasourceItem reportItem) {
        return Single.create(emitter -> {
            try {
                File file = InternalStorageProvider.getInstance().getAppStorage().reports().newCachedFile(url);
                FileDownloader.download(url, file);
                // If the subscriber has gone away after the download, localPath is not stored and
                // nothing is emitted.
                if (emitter.isDisposed()) {
                    return;
                }

                DataSource dataSource = getReportListDataSource();
                DataSourceUtils.fillDataSourceItem(dataSource, reportItem, "localPath", file.getPath());
                // Saving localPath lets the next getReport call return this file without another
                // download.
                DataSourceManager.getInstance().update(Integer.valueOf(-1), reportItem.getPrimaryKey(), reportItem.getRawValues(), false);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(file);
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    private DataSource getReportListDataSource() {
        return NorranexApplication.getConfig().getDataSourceById(-1);
    }
}
