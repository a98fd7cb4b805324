/*
 * Contract for turning a report list item into a local report file, delivered asynchronously as a
 * Single using the given requestor.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;

import io.reactivex.Single;

import java.io.File;

public interface FormReportListInteractor {
    Single<File> getReport(final DatasourceItem reportItem, final NewNorranexRequestor requestor);
}
