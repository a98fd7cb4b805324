/*
 * Implements DetailView with every method doing nothing, so a list without a detail pane can still
 * call show, attach, loading, visibility and state methods on it without null checks.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

public class NoDetailView implements DetailView {
    @Override
    public void show(DatasourceItem datasource, String detailViewControlId) {

    }

    @Override
    public void show(DatasourceItem datasource, DatasourceItem secondSelectedDatasource) {

    }

    @Override
    public void attach(ViewGroup rootForm) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void setActivityResults(Collection<SBundle> bundleCollection) {

    }

    /**
     * Returns null as the state, so a caller that saves this state stores nothing, and loadState
     * ignores whatever it is given.
     */
    @Override
    public Serializable getState() {
        return null;
    }

    @Override
    public void loadState(Serializable state) {

    }

    @Override
    public void showView() {

    }

    @Override
    public void hideView() {

    }
}
