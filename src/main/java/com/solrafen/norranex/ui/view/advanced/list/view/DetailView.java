/*
 * Contract for showing a list item's detail. It has visibility and loading calls, a show by
 * related item and a show by explicit detail control id, attaching to a host view, saving and
 * restoring state as a Serializable, and delivering results back from launched screens.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

public interface DetailView {
    void hideView();

    void showView();

    void showLoading();

    void hideLoading();

    void show(DatasourceItem item, DatasourceItem relatedItem);

    void show(DatasourceItem item, String detailViewControlId);

    void attach(ViewGroup mainView);

    void loadState(Serializable savedState);

    Serializable getState();

    void setActivityResults(Collection<SBundle> result);
}
