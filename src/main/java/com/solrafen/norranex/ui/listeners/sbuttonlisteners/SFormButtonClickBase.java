/*
 * Shared state and helpers for buttons that open a form. It holds the control, the parent form
 * value, an optional key and an optional parent view, and turns them into a new SFormValue for the
 * opened form. Subclasses call createFormValue and then updateBoundsCount from their execute,
 * before they hand the value to the form manager. The three constructors chain, so any field that
 * is not passed stays null.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.values.SFormValue;

abstract class SFormButtonClickBase implements Executor {
    private Control control;
    private SFormValue parentFormValue;
    private String key;
    private View parentView;

    SFormButtonClickBase(Control control, SFormValue parentFormValue, String key, View parentView) {
        this(control, parentFormValue, key);
        this.parentView = parentView;
    }

    SFormButtonClickBase(Control control, SFormValue parentFormValue, String key) {
        this(control, parentFormValue);
        this.key = key;
    }

    SFormButtonClickBase(Control control, SFormValue parentFormValue) {
        this.control = control;
        this.parentFormValue = parentFormValue;
    }

    protected Control getControl() {
        return control;
    }

    protected SFormValue getParentFormValue() {
        return parentFormValue;
    }

    /**
     * Counts a custom button view toward the interstitial ad counter. This happens only when the
     * control is neither a UniversalForm nor a container and the config enables ads on custom
     * button views; for example, a count of 3 becomes 4.
     */
    void updateBoundsCount() {
        if (!(control instanceof UniversalForm) && !control.isControlContainer() ) {
            InterstitialAdSettings interstitialAdSettings = NorranexApplication.getConfig().getInterstitialAdSettings();
            if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnCustomButtonViews()) {
                int currentCount = NorranexApplication.getInstance().getAdBoundsCount();
                currentCount++;
                NorranexApplication.getInstance().setAdBoundsCount(currentCount);
            }
        }
    }

    /**
     * The data source item depends on the parent. A container shares the parent's item, any other
     * control gets an empty child of it, and a parent with no item gets a fresh empty one. Without
     * a parent form value, the item stays as the constructor left it.
     */
    SFormValue createFormValue() {
        final SFormValue value = new SFormValue(control.getControlId());
        if (parentFormValue != null) {
            if (parentFormValue.getDatasourceItem() != null) {
                if (control.isControlContainer()) {
                    value.setDatasourceItem(parentFormValue.getDatasourceItem());
                } else {
                    value.setDatasourceItem(DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), null));
                }
            } else {
                value.setDatasourceItem(DatasourceItem.createEmpty());
            }
            value.setParentValue(parentFormValue);

            // The parent form value is registered both as the parent and as one of the new value's
            // control values, and its control id is recorded as the parent control id.
            value.addControlValue(parentFormValue);

            value.setParentControlId(parentFormValue.getControlId());

            value.setKey(key);
        }

        // For a UniversalForm with a data source action, the item is tied to that action's data
        // source. Values are copied from the parent only when the form is opened from an advanced
        // list with an ADD submission on the same data source id. For example, parent id 7 and
        // action id 7 mean the new record starts prefilled.
        if (control instanceof UniversalForm) {
            FormAction action = ((UniversalForm) control).getDataSourceAction();
            if (action != null) {
                int dataSourceId = action.getDataSourceId();
                value.getDatasourceItem().setDataSourceId(dataSourceId);
                if (
                        parentView instanceof SAdvancedListView
                        && DataSourceEnums.SubmissionType.ADD.equals(action.getSubmissionType())
                        && parentFormValue.getDatasourceItem() != null
                        && dataSourceId == parentFormValue.getDatasourceItem().getDataSourceId()) {
                    value.getDatasourceItem().getValues().putAll(parentFormValue.getDatasourceItem().getValues());
                }
            }
        }

        return value;
    }

}
