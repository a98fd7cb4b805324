/*
 * Adapts a list of table rows to item views, each built by a presenter from the ItemFactory, and
 * runs a two-step delete. A delete tap from a presenter opens the ActionView over that item. Only
 * the Remove button, through ActionsItemHelper and onDismiss, passes the delete to the outer
 * listener. Edits go straight to the outer listener. Presenters are kept in cachedPresenters so
 * removeItem can shift their stored positions.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.ui.view.MultilineEntry.factories.ItemFactory;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MultilineEntryAdapter extends ItemAdapter implements ActionsItemHelper.DismissListener, ItemPresenter.OnItemListener {

    /**
     * Created here with this adapter as its dismiss listener, so it also becomes the ActionView's
     * callback.
     */
    private final ActionsItemHelper actionsItemHelper;
    private List<STableInputValue.TableRow> tableRows = new ArrayList<>();
    private final ItemFactory itemFactory;
    /**
     * Grows by one on every getView call and is emptied by setItems. onItemDelete and onDismiss
     * read it by list index equal to the row position.
     */
    private List<ItemPresenter> cachedPresenters = new ArrayList<>();
    private ItemPresenter.OnItemListener onItemListener;

    public MultilineEntryAdapter(ActionView actionView, ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
        this.actionsItemHelper = new ActionsItemHelper(actionView, this);
    }

    @Override
    public void onDismiss(int position) {
        // Runs after the Remove button is tapped. setOnItemListener must have been called before
        // this, or the call on the outer listener fails with a NullPointerException.
        onItemListener.onItemDelete(cachedPresenters.get(position).getSFormValue(), position);
    }

    @Override
    public void onItemDelete(SFormValue value, int position) {
        // Does not delete anything. It opens the action view over the row's view, and the real
        // delete waits for Remove.
        actionsItemHelper.openActionView(cachedPresenters.get(position).getView(), position);
    }

    @Override
    public void onItemEdit(SFormValue value, int position) {
        onItemListener.onItemEdit(value, position);
    }

    public void setOnItemListener(ItemPresenter.OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    @Override
    public int getCount() {
        return tableRows.size();
    }

    @Override
    public boolean isEmpty() {
        return tableRows.isEmpty();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        // A fresh presenter and view are made on each call. No view is reused.
        final ItemPresenter presenter = itemFactory.createPresenter(parent);
        cachedPresenters.add(presenter);
        presenter.setPosition(position);
        presenter.setOnItemListener(this);
        presenter.bind(tableRows.get(position).getRow());
        return presenter.getView();
    }

    public void removeItem(int position) {
        // Out-of-range positions are logged with Timber and ignored, so nothing is removed and no
        // notification is sent.
        if (position < 0 || position >= getCount()) {
            Timber.e("Invalid position = " + position);
            return;
        }

        tableRows.remove(position);
        // Presenter positions are shifted before notifyItemRemoved, so views bound from here on
        // already carry the new numbering.
        offsetPositionItemsForRemove(position);
        notifyItemRemoved(position);
    }

    public void setItems(List<STableInputValue.TableRow> tableRows) {
        cachedPresenters.clear();
        // Keeps the caller's list object itself, so removeItem later removes rows from that same
        // list.
        this.tableRows = tableRows;
        for (STableInputValue.TableRow row : tableRows) {
            // Links each row's form value to this adapter's parent value before the views are
            // rebuilt.
            row.getRow().setParentValue(getParentValue());
        }
        notifyDataSetChanged();
    }

    void offsetPositionItemsForRemove(final int removedPosition) {
        // Walking backwards keeps indices not yet visited stable while entries are removed.
        // Removing position 2 drops the presenter at 2 and moves 3 to 2 and 4 to 3.
        for (int i = cachedPresenters.size() - 1; i >= 0; i--) {
            final ItemPresenter presenter = cachedPresenters.get(i);
            if (presenter != null) {
                final int position = presenter.getPosition();
                if (position == removedPosition) {
                    cachedPresenters.remove(i);
                } else if (position > removedPosition) {
                    presenter.setPosition(position - 1);
                }
            }
        }
    }
}
