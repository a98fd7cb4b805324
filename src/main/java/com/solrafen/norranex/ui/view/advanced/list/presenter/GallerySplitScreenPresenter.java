/*
 * List presenter for a split screen with a detail pane. It tracks which position the detail view
 * shows and ignores repeat clicks on that position. It also keeps that index in step with
 * deletions, and after each load it shows the first item or hides the pane when the list is empty.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;

import java.util.List;

public class GallerySplitScreenPresenter extends AdvancedListPresenterImpl {
    private int NO_POSITION = -1;
    /**
     * Position currently shown in the detail view, or NO_POSITION when none is shown.
     */
    private int selectedDetailViewPosition = NO_POSITION;

    public GallerySplitScreenPresenter(AdvancedControl control, DatasourceItem parentItem,
                                       DataSourceDataProvider dataProvider,
                                       DataLoader dataLoader,
                                       NewNorranexRequestor requestor,
                                       DataSourceInteractor interactor,
                                       AdvancedControlView view) {
        super(control, parentItem, dataProvider, dataLoader, requestor, interactor, view);
    }

    @Override
    public void onItemClick(int position) {
        if (selectedDetailViewPosition != position) {
            selectedDetailViewPosition = position;
            super.onItemClick(position);
        }
    }

    @Override
    public void deleteItem(int position) {
        if (selectedDetailViewPosition == position) {
            selectedDetailViewPosition = NO_POSITION;
        } else if (selectedDetailViewPosition > position) {
            // Rows after the deleted one move up by one. For example, if position 5 is selected
            // and position 2 is deleted, the selection becomes 4.
            selectedDetailViewPosition--;
        }
        super.deleteItem(position);
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> newLoadedItems) {
        super.onItemsLoaded(newLoadedItems);

        if (getDataProvider().getCount() > 0) {
            getView().getDetailView().showView();
        } else {
            getView().getDetailView().hideView();
            getView().getDetailView().hideLoading();
            return;
        }

        // If position 0 is already selected, onItemClick skips it and the detail view keeps its
        // current content.
        onItemClick(0);
    }

    @Override
    public void clearItems() {
        super.clearItems();
        // Reset so that the next click on any position reaches the detail view.
        selectedDetailViewPosition = NO_POSITION;
        getView().getDetailView().hideView();
    }
}
