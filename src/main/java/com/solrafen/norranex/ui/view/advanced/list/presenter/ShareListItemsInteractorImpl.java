/*
 * Asks the server to build a PDF of the given list items for the control. The result is either
 * downloaded into the app's downloads cache or sent by the server itself. Both paths call
 * sendDataItemsPDF with a report name built from the control's configured file name, with user and
 * device tags replaced. The final flag selects sending (true) or returning a download URL (false).
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.google.common.collect.Lists;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ShareListItemsInteractorImpl {

    private AdvancedControl control;

    public ShareListItemsInteractorImpl(AdvancedControl control){
        this.control = control;
    }

    public Single<File> makePdf(final Collection<DatasourceItem> items, final DataSource dataSource, final NewNorranexRequestor requestor) {
        return requestServerToMakePdf(items, requestor);
    }

    public Completable sendPdf(final Collection<DatasourceItem> items, final DataSource dataSource, final NewNorranexRequestor requestor) {
        return requestServerToSendPdf(items, requestor);
    }

    private Single<File> requestServerToMakePdf(final Collection<DatasourceItem> items, final NewNorranexRequestor requestor) {
        // The name is computed when makePdf is called, not on subscribe, and the same name is
        // reused for the downloaded file.
        final String reportFileName = prepareReportName();
        return Single.<String>create(emitter -> {
            try {
                String url = requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportFileName, false);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(url);
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        })
                .flatMap(url -> getReportFile(reportFileName, url));
    }

    private Single<File> getReportFile(String fileName, String url) {
        return Single.create(emitter -> {
            String extension = FileUtils.getFileExtension(url);
            // When no extension can be taken from the URL, pdf is used. For example, a name Report
            // and such a URL give Report.pdf.
            String fileExtension = StringUtils.isEmpty(extension) ? "pdf" : extension;
            File file;
            try {
                file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(fileName + "." + fileExtension);
                // Runs synchronously on the subscribing thread, so the caller chooses the
                // scheduler.
                FileDownloader.download(url, file);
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

    private String prepareReportName() {
        String filename = control.getReportFileName();
        // Tags are replaced only for a non-empty name, and a null or empty name is returned
        // unchanged.
        if (StringUtils.isNotEmpty(control.getReportFileName())) {
            filename = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(filename, NorranexApplication.getInstance().getUserInfo()));
        }
        return filename;
    }

    private Completable requestServerToSendPdf(final Collection<DatasourceItem> items, final NewNorranexRequestor requestor) {
        return Completable.create(emitter -> {
            // Unlike the make path, the name here is built on each subscription.
            String reportFileName = prepareReportName();
            try {
                // The returned value is not used, and completion only means the call returned
                // without throwing.
                requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportFileName, true);
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }
}
