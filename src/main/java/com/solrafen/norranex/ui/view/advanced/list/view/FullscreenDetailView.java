/*
 * Shows an item's detail as a separate screen instead of a panel inside the list. show pushes a
 * new form for the chosen detail control through the form manager, passing the parent control id,
 * and counts the view toward interstitial ads when the config enables ads on detail views. The
 * visibility, loading, attach and state methods do nothing, and getState returns null.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.os.Bundle;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;

public class FullscreenDetailView implements DetailView {
    /**
     * Passed to every pushed detail form as parentControlId.
     */
    private String parentControlId;

    private final UniversalForm detailControl;

    public FullscreenDetailView(UniversalForm detailControl, String parentControlId) {
        this.detailControl = detailControl;
        this.parentControlId = parentControlId;
    }

    @Override
    public void hideView() {
    }

    @Override
    public void showView() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void show(DatasourceItem detailDatasourceItem, DatasourceItem datasourceItem) {
        // With no detail control configured nothing is shown; the related item is never used.
        if (detailControl != null) {
            show(detailDatasourceItem, detailControl.getControlId());
        }
    }

    @Override
    public void show(DatasourceItem detailDatasourceItem, String controlId) {

        NorranexApplication sApplication = NorranexApplication.getInstance();

        InterstitialAdSettings adSettings = NorranexApplication.getConfig().getInterstitialAdSettings();
        // The counter grows by one for each detail shown while ads on detail views are enabled;
        // with no ad settings it is left alone.
        if (adSettings != null && adSettings.isShowAdsOnDetailViews()) {
            sApplication.setAdBoundsCount(sApplication.getAdBoundsCount() + 1);
        }

        // The detail form is keyed by the given control id and carries the detail item as its
        // datasource item.
        SFormValue detailFormValue = new SFormValue(controlId);
        detailFormValue.setDatasourceItem(detailDatasourceItem);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", parentControlId);
        NorranexApplication.getFormManager().pushForm(detailFormValue, NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, bundle);
    }

    @Override
    public void attach(ViewGroup mainView) {
        // Do nothing
    }

    @Override
    public void loadState(Serializable serializable) {
        // Do nothing
    }

    @Override
    public Serializable getState() {
        // Nothing is saved, and loadState ignores what it receives.
        return null;
    }

    @Override
    public void setActivityResults(Collection<SBundle> result) {
        // Do nothing
    }
}
