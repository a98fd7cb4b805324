/*
 * Builds a list view of nearby businesses for a NearbyNoCategoriesButton and fills it when the
 * base view asks for data. createView stores the button, control id and requestor before init, so
 * that loadData can read them. loadData picks the request by the button's data source and passes
 * it one handler. The handler filters the businesses, sorts them by distance and hands the result
 * to setData and then renderList.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.comparators.DistanceComparator;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Nearby businesses without a choice of category: the button's own search text is searched in
 * the places search ("Google" data source) or the app server's businesses (any other data
 * source), nearest first. With forceResultMatch set, only businesses whose name contains it are
 * listed.
 */
public class NearbyNoCategoryBusinessListView extends NearbyBusinessListView {

    /**
     * Only createView sets this in the shown code, and loadData reads it every time it runs.
     */
    private NearbyNoCategoriesButton button;

    public NearbyNoCategoryBusinessListView(Context context) {
        super(context);
    }

    public static SView createView(Context context, NearbyNoCategoriesButton button, NewNorranexRequestor requestor) {
        NearbyNoCategoryBusinessListView view = new NearbyNoCategoryBusinessListView(context);
        view.button = button;
        view.setControlId(button.getControlId());
        view.setRequestor(requestor);
        // init runs after the button, control id and requestor are set, so anything it starts
        // already sees them.
        view.init();
        return view;
    }

    @Override
    protected void loadData() {
        BaseAsyncHandler<List<Business>> handler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> businesses) {
                List<Business> matching = new ArrayList<>();
                for (Business business : businesses) {
                    // A blank getExcludeFromSearch keeps every business. Otherwise only businesses
                    // whose name contains it, ignoring case, are kept, and a null name never
                    // matches.
                    if (StringUtils.isBlank(button.getExcludeFromSearch())
                            || StringUtils.containsIgnoreCase(business.getName(), button.getExcludeFromSearch())) {
                        matching.add(business);
                    }
                }
                // Sorting happens after filtering, so only the kept businesses are ordered with
                // DistanceComparator.
                Collections.sort(matching, new DistanceComparator());
                setData(matching);
                renderList();
            }
        };
        // The match is exact and case-sensitive, so any other data source value, null included,
        // goes to the app server's nearby list.
        if ("Google".equals(button.getDataSource())) {
            getRequestor().getBusinessesListFromGoogle(button.getSearchText(), handler);
        } else {
            // A failure to start the request is only logged. The handler is then never called, and
            // the list keeps whatever it showed before.
            try {
                getRequestor().getNearbyList(button.getControlId(), handler);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
