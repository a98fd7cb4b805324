/*
 * Shows a FormView as a detail pane. attach wraps the form in an inflated progress overlay and
 * adds the overlay to the parent. show builds an SFormValue from a datasource item and pushes it
 * into the form. getState and loadState save and restore the form's value and its own state, keyed
 * by the form's control id. The progress bar is only set in attach, so showLoading and hideLoading
 * do nothing before it.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class SplitScreenDetailView implements DetailView {
    private FormView detailsView;
    private ContentLoadingProgressBar progressBar = null;
    private String parentControlId;

    public SplitScreenDetailView(FormView detailsView, String parentControlId) {
        this.detailsView = detailsView;
        this.parentControlId = parentControlId;
    }

    @Override
    public void hideView() {
        detailsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        detailsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        if (progressBar != null) progressBar.show();
    }

    @Override
    public void hideLoading() {
        if (progressBar != null) progressBar.hide();
    }

    @Override
    public void attach(ViewGroup parent) {
        // Inflated with a null root, so the overlay's own layout params are dropped and the parent
        // assigns defaults when addView runs below.
        FrameLayout overlay = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.content_progress_overlay, null, false);
        // Tints the overlay with the theme background colour, passed through adjustAlpha with a
        // factor of 0.33.
        overlay.setBackgroundColor(ColorUtils.adjustAlpha(NorranexApplication.getAppTheme().getBackgroundColor(), 0.33f));
        // Index 0 puts the form under the overlay's other children, so FrameLayout draws the
        // progress bar above it.
        overlay.addView(detailsView, 0);
        progressBar = overlay.findViewById(R.id.content_progress_bar);
        // The bar starts hidden and appears only when showLoading is called.
        progressBar.hide();
        parent.addView(overlay);
    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State advancedState = (State) state;

            // Saved state is applied only if it has an entry for this form's control id, so a
            // state saved under another id is ignored.
            if (advancedState.galleryDetailsStates.containsKey(detailsView.getControlId())) {

                // The value is restored before the form's own state, and only when one was saved.
                if (advancedState.detailsViewValue != null) {
                    detailsView.setValue(advancedState.detailsViewValue);
                }

                detailsView.loadState(advancedState.galleryDetailsStates.get(detailsView.getControlId()));
            }
        }
    }

    @Override
    public Serializable getState() {
        State state = new State();
        state.detailsViewValue = detailsView.getValue();
        // The key is the form's control id, which loadState checks before restoring anything.
        state.galleryDetailsStates.put(detailsView.getControlId(), detailsView.getState());
        return state;
    }

    @Override
    public void setActivityResults(final Collection<SBundle> result) {
        detailsView.sendActivityResults(result);
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem relatedItem) {
        // Without a form there is no control id to show into, so the call does nothing;
        // relatedItem is not used.
        if (detailsView == null) return;
        show(item, detailsView.getControlId());
    }

    @Override
    public void show(DatasourceItem item, String controlId) {
        // The parent control id is set again on every show, before the new value reaches the form.
        detailsView.setParentControlId(parentControlId);
        SFormValue detailValue = new SFormValue(controlId);
        detailValue.setDatasourceItem(item);
        detailsView.setValue(detailValue);
    }

    /**
     * A serializable snapshot holding the form's value and a map from control id to that form's
     * saved state.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 4065521302008785854L;

        SFormValue detailsViewValue = null;
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<>();
    }
}
