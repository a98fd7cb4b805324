/*
 * Keeps the bound form value and list position for a row and forwards the view's edit and delete
 * clicks, with both, to an OnItemListener.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.presenters;

import com.solrafen.norranex.ui.view.MultilineEntry.itemviews.ItemView;
import com.solrafen.norranex.values.SFormValue;

public abstract class AbstractItemPresenter implements ItemView.OnClickListener, ItemPresenter {

    /**
     * Set by the owner through setPosition; until then it stays at Java's default of 0.
     */
    private int position;
    protected OnItemListener onItemListener;
    private SFormValue formValue;

    @Override
    public void bind(SFormValue item) {
        this.formValue = item;
    }

    @Override
    public SFormValue getSFormValue() {
        return formValue;
    }

    @Override
    public void onDelete() {
        if (onItemListener == null) return;
        // Reports whatever value was last bound; if bind was never called, that is null.
        onItemListener.onItemDelete(formValue, position);
    }

    @Override
    public void onEdit() {
        if (onItemListener == null) return;
        onItemListener.onItemEdit(formValue, position);
    }

    @Override
    public void setPosition (int position){
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setOnItemListener(final OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }
}
