/*
 * Shows a payment button that, when its source type is "shoppingCart", stays disabled while data
 * source -2 has no rows for the current user with quantity and price above zero. init registers
 * for invalidations of that source and runs the count query; each invalidation reruns it on the UI
 * thread. Two fields combine into the real enabled state: enabled holds the state requested
 * through setEnabled, and shoppingCartEmpty holds the last query result. The button is enabled
 * only when the request allows it and the cart is not empty.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SPaymentControlView extends SCustomButtonView<SImageValue, PaymentControl> implements DataSourceInvalidateListener {

    private final String TAG = SPaymentControlView.class.getSimpleName();

    /**
     * False until the first query answers, so at first the button follows only the requested
     * state.
     */
    private boolean shoppingCartEmpty;
    private boolean enabled;

    public SPaymentControlView(Context context, PaymentControl conf) {
        super(context, conf);
    }

    @Override
    protected void init() {
        super.init();
        // Captured before the cart query starts, so setDisabled combines with the view's real
        // state rather than the field's default false.
        enabled = isEnabled();
        // -2 is the shopping cart data source
        DataSourceManager.getInstance().registerInvalidateListener(this, -2);
        refreshShoppingCartEmpty();
    }

    private void refreshShoppingCartEmpty() {
        PaymentControl control = getControl();
        // Other source types never query the cart, and the button then follows only setEnabled.
        if(control != null && control.getPaymentSourceType().equals("shoppingCart")){
            DataSourceManager.getInstance().select(composeCartHasItemsToBuyQuery(), new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // For example, a total of 0 disables the button, while a total of 3 enables it
                    // if setEnabled last asked for enabled.
                    SPaymentControlView.this.setDisabled(result.getTotal() == 0);
                }

                @Override
                public void onError(Exception ex) {
                    // On failure the previous cart state is kept.
                    Timber.e(ex);
                }
            });
        }
    }

    private SelectDataQuery composeCartHasItemsToBuyQuery() {
        SelectDataQuery query = new SelectDataQuery();
        DataSource cartDataSource = NorranexApplication.getConfig().getDataSourceById(-2);
        // Without a configured cart source the query is returned bare, with no data source id or
        // filters.
        if (cartDataSource == null) {
            return query;
        }
        query.setDataSourceId(-2);
        List<WhereItem> whereItems = new ArrayList<>();
        //add filter by user id
        DataField userIdField = cartDataSource.getFieldById("norranex_userid");
        // All three filters are joined with AND; the user id is compared as a string.
        WhereItem userIdFilter = new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, "" + NorranexApplication.getInstance().getUserInfo().getID(), "AND");
        whereItems.add(userIdFilter);

        //add filter by quantity
        DataField quantityField = cartDataSource.getFieldById("quantity");
        // Rows with zero quantity, and below with zero price, are left out of the count.
        WhereItem quantityWhereItem = new WhereItem(quantityField, AdvancedSearchCondition.GREATER, "0.0", "AND");
        whereItems.add(quantityWhereItem);
        //add filter by price
        DataField priceField = cartDataSource.getFieldById("price");
        WhereItem priceWhereItem = new WhereItem(priceField, AdvancedSearchCondition.GREATER, "0.0", "AND");
        whereItems.add(priceWhereItem);

        query.setWhereItems(whereItems);
        return query;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceID, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> lastKnownRecordValues) {
        // Invalidations can arrive off the UI thread; those are posted to the view so the query
        // and the later enable change start from the UI thread.
        if (ViewUtils.isInUIThread()) {
            refreshShoppingCartEmpty();
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    refreshShoppingCartEmpty();
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The requested state is remembered so a later cart change can re-enable the button; super
        // receives only the combined state.
        this.enabled = enabled;
        super.setEnabled(!shoppingCartEmpty && enabled);
    }

    /**
     * Called with the query result. It updates the cart flag and re-applies the combined state
     * without touching the requested state.
     */
    public void setDisabled(boolean shoppingCartEmpty) {
        this.shoppingCartEmpty = shoppingCartEmpty;
        super.setEnabled(!shoppingCartEmpty && this.enabled);
    }

}
