/*
 * Vertical list that only changes how cells are built. It supplies a CardListCellViewHolderFactory
 * made from the advanced control, a view factory for this context and requestor, and the
 * background provider.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import com.solrafen.norranex.ui.view.SViewFactory;

public class SAdvancedCardListView extends SAdvancedListView {
    public SAdvancedCardListView(Context context) {
        super(context);
    }

    @Override
    protected CellViewHolderFactory getCellViewHolderFactory(CellViewBackgroundProvider cellViewBackgroundProvider) {
        return new CardListCellViewHolderFactory(getAdvancedControl(), new SViewFactory(getContext(), getRequestor()), cellViewBackgroundProvider);
    }
}
