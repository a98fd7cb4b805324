/*
 * Builds a two-state offline/online icon button wrapped in a progress view. createView sets up the
 * inner OfflineButtonView with its control id and both icons, then wraps it. When a value is set
 * on the wrapper, the wrapper's loading indicator follows the value's in-progress flag. The inner
 * view keeps a clone of each value, mirrors its checked state to listeners, and is enabled only
 * when the value is enabled and not loading.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.values.SOfflineDataPreloadValue;

public class SOfflineButtonProgressView extends SViewProgressWrapper<SOfflineDataPreloadValue, SOfflineButtonProgressView.OfflineButtonView, DataPreloadButton> {

    public SOfflineButtonProgressView(OfflineButtonView childView, DataPreloadButton config) {
        super(childView, config);
    }

    @Override
    public void setValue(SOfflineDataPreloadValue value) {
        super.setValue(value);
        showLoadingIndicator(value.isLoadingInProgress());
    }

    public static SView createView(Context context, DataPreloadButton config) {
        OfflineButtonView childView = new OfflineButtonView(context);
        childView.setControlId(config.getControlId());
        // The offline image path goes to the yes state and the online path to the no state.
        childView.setYesImageUri(config.getOfflineImagePath());
        childView.setNoImageUri(config.getOnlineImagePath());
        childView.loadIcon();
        return new SOfflineButtonProgressView(childView, config);
    }

    public static class OfflineButtonView extends TwoStateInputView<SOfflineDataPreloadValue> implements View.OnClickListener, SClickable {

       private SOfflineDataPreloadValue value;
       private SButtonListener sButtonClickListener;

        public OfflineButtonView(Context context) {
            super(context);
        }

        @Override
        public SOfflineDataPreloadValue getValue() {
            return value;
        }

        @Override
        public void setValue(SOfflineDataPreloadValue value) {
            if (value == null) {
                return;
            }
            // Stored before setChecked runs, because setChecked hands this stored value to the
            // listener.
            this.value = value.clone(getControlId());
            setChecked(value.isChecked());
            // While loading is in progress the button stays disabled, even when the value itself
            // is enabled.
            setEnabled(!value.isLoadingInProgress() && value.isEnabled());
        }

        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            // Every checked change, including those made from setValue, reaches the inherited
            // listener, but only when its wantReceive returns true.
            if (sViewListener != null && sViewListener.wantReceive()) {
                sViewListener.onValueChanged(value);
            }
        }

        @Override
        public void setSButtonClickListener(SButtonListener sButtonClickListener) {
            this.sButtonClickListener = sButtonClickListener;
        }

        /**
         * Clicks are forwarded as this view to the button listener, if one has been set.
         */
        @Override
        public void onClick(View view) {
            if (sButtonClickListener != null) {
                sButtonClickListener.onSButtonClick(this);
            }
        }

    }
}
