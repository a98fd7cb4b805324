/*
 * Wraps any SView in a FrameLayout with an indeterminate spinner centred over it, and forwards
 * value, control id, enabled state and linked label to the wrapped view. While loading is on, the
 * spinner stands in for the wrapped view: visibility requests are saved in isVisibleStateInLoading
 * and applied to the spinner, and when loading ends the saved state goes back to the wrapped view.
 * Clicks on the wrapped view are re-raised to the SButtonListener with the wrapper itself as the
 * source.
 */
package com.solrafen.norranex.ui.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.interfaces.HasLinkedLabel;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.values.SValue;

/**
 * VIEW must be both a View and an SView so that it can be added as a child and also queried for
 * its value.
 */
public class SViewProgressWrapper<VALUE extends SValue, VIEW extends View & SView<VALUE>, CONTROL extends Control> extends FrameLayout implements View.OnClickListener, HasLinkedLabel,SClickable, SView<VALUE> {

    private SButtonListener sButtonClickListener;
    private ProgressBar progressBar;
    private boolean isLoading = false;
    /**
     * Meaningful only while isLoading is true, where it holds the visibility the wrapped view gets
     * back when loading ends.
     */
    private boolean isVisibleStateInLoading;
    private VIEW view;
    private CONTROL control;

    public SViewProgressWrapper(VIEW view, CONTROL control) {
        super(view.getContext());
        this.view = view;
        this.control = control;
        init();
    }

    protected void init(){
        // Taking the wrapped view's click listener replaces any listener it had before wrapping,
        // so clicks reach callers only through setSButtonClickListener.
        view.setOnClickListener(this);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        addView(view);

        progressBar = new ProgressBar(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        // The spinner starts hidden and becomes visible only through showLoadingIndicator or
        // through setVisible during loading.
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        addView(progressBar);
    }

    @Override
    public boolean isVisible() {
        // During loading the wrapped view is GONE and would report itself hidden, so the saved
        // state is reported instead.
        if(isLoading){
            return isVisibleStateInLoading;
        }
        return view.isVisible();
    }

    @Override
    public VALUE getValue() {
        return view.getValue();
    }

    @Override
    public void setValue(VALUE value) {
        view.setValue(value);
    }

    @Override
    public String getControlId() {
        return view.getControlId();
    }

    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return view.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        // A request made while loading is saved and shown on the spinner only, so the wrapped view
        // stays hidden until loading ends.
        if(isLoading){
            isVisibleStateInLoading = visible;
            progressBar.setVisibility(visible ? VISIBLE : GONE);
        }else {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void showLoadingIndicator(boolean isLoading) {
        // Repeating the current flag does nothing, which keeps a second true call from overwriting
        // the saved state with the hidden one. Example: for a visible view, true saves visible,
        // shows the spinner and hides the view; a later false shows the view again and hides the
        // spinner.
        if (this.isLoading != isLoading) {
            boolean isViewVisible = false;
            boolean isProgressBarVisible = false;
            // while loading, the progress bar takes over the visibility state of the wrapped view
            if(isLoading){
                // isVisible() is read before this.isLoading changes, so it still reports the
                // wrapped view's own visibility rather than the stale saved state.
                isVisibleStateInLoading = isProgressBarVisible = isVisible();
            }else{
                isViewVisible = isVisibleStateInLoading;
            }
            this.isLoading = isLoading;
            view.setVisibility(isViewVisible ? VISIBLE : GONE);
            progressBar.setVisibility(isProgressBarVisible ? VISIBLE : GONE);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is dropped.
        if(sButtonClickListener != null){
            sButtonClickListener.onSButtonClick(this);
        }
    }

    protected CONTROL getControl(){
        return control;
    }

    protected VIEW getWrappedView(){
        return view;
    }

    @Override
    public void setLinkedLabel(SView sLabel) {
        // Linking is forwarded only when the wrapped view supports it; otherwise it is ignored and
        // getLinkedLabel returns null.
        if(view instanceof HasLinkedLabel){
            ((HasLinkedLabel) view).setLinkedLabel(sLabel);
        }
    }

    @Override
    public SView getLinkedLabel() {
        if(view instanceof HasLinkedLabel){
            return ((HasLinkedLabel) view).getLinkedLabel();
        }
        return null;
    }

}
