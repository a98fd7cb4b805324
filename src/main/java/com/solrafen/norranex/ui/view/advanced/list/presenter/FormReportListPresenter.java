/*
 * Opens reports from a form report list. A click fetches the report file through
 * FormReportListInteractor off the main thread, then shows it in the FormReportListView along with
 * the item's reportContentType. Deleting an item also deletes its downloaded report file when the
 * stored path points at an existing file. The select query gets the control's search filter added
 * on top of the base query.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.advanced.list.view.FormReportListView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.values.SValue;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FormReportListPresenter extends AdvancedListPresenterImpl {

    /**
     * Supplies report files and is set once in the constructor.
     */
    private FormReportListInteractor formReportListInteractor;

    public FormReportListPresenter(AdvancedControl control, DatasourceItem parentItem,
                                   DataSourceDataProvider dataProvider,
                                   DataLoader dataLoader,
                                   NewNorranexRequestor requestor,
                                   FormReportListInteractor formReportListInteractor,
                                   DataSourceInteractor interactor,
                                   AdvancedControlView view) {
        super(control, parentItem, dataProvider, dataLoader, requestor, interactor, view);

        this.formReportListInteractor = formReportListInteractor;
    }

    @Override
    protected FormReportListView getView() {
        return (FormReportListView) super.getView();
    }

    @Override
    public void onItemClick(final int position) {
        final DatasourceItem item = getDataProvider().getItem(position);
        if (item == null) {
            Timber.e("DatasourceItem is null");
            return;
        }

        getView().showLoading();
        // The subscription is added to the inherited interactorDisposable rather than left
        // unmanaged.
        interactorDisposable.add(formReportListInteractor.getReport(item, getRequestor())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    getView().hideLoading();
                    // The content type comes from the clicked item captured before the request, so
                    // it matches the file even if the list changed in the meantime.
                    String contentType = (String) item.getRawValues().get("reportContentType");
                    getView().showReport(file, contentType);
                }, throwable -> {
                    Timber.e(throwable);
                    getView().hideLoading();
                    // Every error, whether from the network or from storage, ends the loading
                    // indicator and shows the same message.
                    getView().showMessage("Report is not ready. Try again later");
                }));
    }

    @Override
    public void deleteItem(int position) {
        // The item is read before super.deleteItem because afterwards this position may hold
        // another item or none.
        DatasourceItem item = getDataProvider().getItem(position);
        super.deleteItem(position);

        String localReportPath = ((SValue) item.getValues().get("localPath")).getTextValue();
        // A missing or stale path is only logged, since the item itself has already been deleted.
        if (StringUtils.isEmpty(localReportPath) || !FileUtils.isFileExists(localReportPath)) {
            Timber.e("localReportPath is wrong");
        } else {
            File localReportFile = new File(localReportPath);
            if (!localReportFile.delete())
                Timber.e("Error delete file %s", localReportPath);
        }
    }

    @Override
    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery selectQuery = super.createSelectQuery();
        getControl().assignSearchFilter(selectQuery);
        return selectQuery;
    }

}
