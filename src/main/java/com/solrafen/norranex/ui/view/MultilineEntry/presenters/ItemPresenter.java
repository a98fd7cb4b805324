/*
 * Links a row's form value to its view and reports edits and deletes with the row's position. The
 * position is set from outside, so it must be updated when rows shift.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.presenters;

import android.view.View;

import com.solrafen.norranex.values.SFormValue;

/**
 * Binds one row's form value to its view and reports edit and delete with the row's position.
 */
public interface ItemPresenter {
    void bind(SFormValue item);

    SFormValue getSFormValue();

    void setPosition(int position);

    int getPosition();

    void setOnItemListener(OnItemListener onItemListener);

    View getView();

    interface OnItemListener {
        /**
         * Both callbacks pass the value and the position the presenter holds at that moment.
         */
        void onItemDelete(SFormValue value, int position);

        void onItemEdit(SFormValue value, int position);
    }
}
