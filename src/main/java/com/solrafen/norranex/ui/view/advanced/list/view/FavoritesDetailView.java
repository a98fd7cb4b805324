/*
 * Wraps another DetailView and forwards every call to it except show with a related item. For that
 * call, a favorites item in REFERENCE mode is routed to the detail control id stored on it,
 * through show by id; otherwise the wrapped view's show with the related item is used. Hiding,
 * loading, attaching and state saving all pass straight through.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class FavoritesDetailView implements DetailView {
    private final DetailView detailView;

    public FavoritesDetailView(DetailView detailView) {
        this.detailView = detailView;
    }

    @Override
    public void hideView() {
        this.detailView.hideView();
    }

    @Override
    public void showView() {
        this.detailView.showView();
    }

    @Override
    public void showLoading() {
        this.detailView.showLoading();
    }

    @Override
    public void hideLoading() {
        this.detailView.hideLoading();
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem relatedItem) {
        String detailId = getDetailViewControlId(relatedItem);
        // isEmpty treats the empty string returned for non-reference items, and a reference item
        // with no stored id, the same way: the wrapped view decides.
        if (StringUtils.isEmpty(detailId)) {
            this.detailView.show(item, relatedItem);
        } else {
            show(item, detailId);
        }
    }

    @Override
    public void show(DatasourceItem item, String controlId) {
        this.detailView.show(item, controlId);
    }

    /**
     * Only REFERENCE items yield a stored id; COPY and any other mode give the empty string.
     */
    public String getDetailViewControlId(DatasourceItem item) {
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            return FavoritesUtils.getDetailViewId(item);
        }
        return "";
    }

    @Override
    public void attach(ViewGroup mainView) {
        detailView.attach(mainView);
    }

    @Override
    public void loadState(Serializable serializable) {
        detailView.loadState(serializable);
    }

    @Override
    public Serializable getState() {
        return detailView.getState();
    }

    @Override
    public void setActivityResults(Collection<SBundle> result) {
        detailView.setActivityResults(result);
    }
}
