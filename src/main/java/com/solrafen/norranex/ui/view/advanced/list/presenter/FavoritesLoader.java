/*
 * Loads favorites list items through the inherited data-source loading path and, for items stored
 * in reference mode, fetches the items they point to into the FavoritesDataProvider. Each
 * successful load starts a background fetch of only those reference items the provider does not
 * yet hold, and the results are pushed into the provider on the main thread. When a relationship
 * is filled for an item that has a detail view id, the referenced original held by the provider
 * replaces the favorite entry.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.norranex.utils.FavoritesUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoritesLoader extends DataSourceLoader {
    public FavoritesLoader(FavoritesDataProvider dataProvider, NewNorranexRequestor requestor, DataPager<DatasourceItem, SelectDataQuery> dataPager){
        super(dataProvider, requestor, dataPager);
    }

    @Override
    protected FavoritesDataProvider getDataProvider() {
        // The constructor accepts only a FavoritesDataProvider, so this cast matches what was
        // passed to super.
        return (FavoritesDataProvider) super.getDataProvider();
    }

    @Override
    public Single<List<DatasourceItem>> getSingleData() {
        return super.getSingleData()
                .doOnSuccess(loadedItems -> {
                    List<DatasourceItem> itemsToLoad = getItemsToLoad(loadedItems);
                    if (itemsToLoad.isEmpty()) {
                        return;
                    }

                    // This subscription is separate from the returned Single, so the loaded list
                    // is emitted without waiting for the referenced items. On error the provider
                    // keeps its previous referenced items.
                    FavoritesUtils.loadFlowableReferencedItems(itemsToLoad)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(data -> {
                                getDataProvider().setReferencedItems(data);
                            }, throwable -> {
                                // Referenced items could not be loaded; keep the current ones.
                            });
                });
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(DatasourceItem dataSourceItem, DataSource dataSource) {
        return super.fillItemFromRelationship(dataSourceItem, dataSource)
                .flatMap(item -> Single.just(!StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item))
                        ? getOriginalItem(item)
                        : item));

    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        return FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE ?
                getDataProvider().getReferencedItem(item) : item;
    }

    private List<DatasourceItem> getItemsToLoad(List<DatasourceItem> loadedItems) {
        List<DatasourceItem> result = new ArrayList<>();
        for (DatasourceItem item : loadedItems) {
            // Skipping items the provider already contains keeps each reload from fetching them
            // again. An empty result makes getSingleData skip the fetch entirely.
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE && !getDataProvider().isContainsItem(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
