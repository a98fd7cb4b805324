/*
 * Connects the pager to the data provider. Each getSingleData call fetches the pager's next page
 * on the io scheduler and appends it to the provider on success. Query changes and the more-data
 * check pass straight through to the pager. fillItemFromRelationship adds the values of one-to-one
 * related rows to an item.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.network.NewNorranexRequestor;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DataSourceLoader implements DataLoader {

    private final DataSourceDataProvider dataProvider;
    private final NewNorranexRequestor myRequestor;
    private final DataPager<DatasourceItem, SelectDataQuery> dataPager;

    public DataSourceLoader(DataSourceDataProvider dataProvider
        , NewNorranexRequestor myRequestor
            , DataPager<DatasourceItem, SelectDataQuery> dataPager) {
        this.dataProvider = dataProvider;
        this.myRequestor = myRequestor;
        this.dataPager = dataPager;
    }

    protected DataSourceDataProvider getDataProvider() {
        return this.dataProvider;
    }

    public Single<List<DatasourceItem>> getSingleData() {
        // addItems runs on the thread that emits the page, before the subscriber receives the list
        // and before any later observeOn.
        return dataPager.nextPage()
                .subscribeOn(Schedulers.io())
                .doOnSuccess(dataProvider::addItems);
    }

    public Single<DatasourceItem> fillItemFromRelationship(final DatasourceItem item, final DataSource dataSource) {
        // Follows only ONE_TO_ONE relationships whose parent is this data source.
        final FluentIterable<Relationship> iterable = FluentIterable.from(dataSource.getRelationships())
                .filter(new Predicate<Relationship>() {
                    @Override
                    public boolean apply(Relationship input) {
                        return input != null && Relationship.Type.ONE_TO_ONE.equals(input.getType())
                                && input.getParentDataSourceId() == dataSource.getId();
                    }
                });

        return Single.create(singleEmitter -> {
            for (Relationship relationship : iterable) {
                // One blocking lookup per matching relationship, made when the Single is
                // subscribed.
                DataSourceSelectResult oneToOneDatasourceItem
                        = DataSourceUtils.getOneToOneDatasourceItemSync(relationship.getChildDataSourceId(), item, myRequestor);
                // Merged only when the lookup returns exactly one row. Its values go into the
                // item's own map under "<related row's data source id>.<key>"; for example, id 7
                // and key Name give "7.Name", replacing any entry already stored under that name.
                if (oneToOneDatasourceItem != null && oneToOneDatasourceItem.getItems().size() == 1) {
                    DatasourceItem relItem = oneToOneDatasourceItem.getItems().get(0);
                    for (String key : relItem.getValues().keySet()) {
                        item.getValues().put(relItem.getDataSourceId() + "." + key, relItem.getValues().get(key));
                    }
                }
            }
            singleEmitter.onSuccess(item);
        });
    }

    @Override
    public boolean hasMoreData() {
        return dataPager.hasNextPage();
    }

    @Override
    public boolean changeQuery(SelectDataQuery query) {
        return dataPager.changeQuery(query);
    }
}
