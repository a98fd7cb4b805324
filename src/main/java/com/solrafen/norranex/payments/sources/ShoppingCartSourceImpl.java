/*
 * Turns each non-deleted row of a user's shopping cart in a data source into a payment item. Rows
 * are selected by user id with no page limit, then null and deleted rows are filtered out. The
 * item id, quantity and price fields of each row are read and a description is built from them.
 * The PaymentDetails is then calculated. A failed or empty query yields no items, and the
 * calculation then throws InsufficientPaymentInfoException.
 */
package com.solrafen.norranex.payments.sources;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShoppingCartSourceImpl extends PaymentSourceImpl {

    private final String TAG = ShoppingCartSourceImpl.class.getSimpleName();

    /**
     * Identifies which data source holds the cart rows.
     */
    private int dataSourceId;
    /**
     * Matched against the norranex_userid field of each row.
     */
    private int userId;

    public ShoppingCartSourceImpl(PaymentSettings paymentSettings, int dataSourceId, int userId) {
        super(paymentSettings);
        this.dataSourceId = dataSourceId;
        this.userId = userId;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address address) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        // The cart query runs first; its result, possibly null, feeds the details builder.
        return makePaymentDetails(selectProductsInShoppingCart(), address);
    }

    private Iterable<DatasourceItem> selectProductsInShoppingCart() {
        SelectDataQuery query = getQuery();
        DataSourceSelectResult result = null;
        try {
            // Any exception from the select is logged at debug level and leaves result null.
            result = DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }

        // Null stands for "no cart": failure, unsuccessful result, no item list or an empty list
        // all take this path.
        if (result == null || !result.isSuccess() || result.getItems() == null || result.getItems().isEmpty()) {
            return null;
        }

        Iterable<DatasourceItem> products = result.getItems();
        if (products != null) {
            // FluentIterable.filter returns a lazy view, so the predicate runs only as
            // makePaymentDetails iterates.
            products = FluentIterable.from(products).filter(new Predicate<DatasourceItem>() {
                @Override
                public boolean apply(DatasourceItem input) {
                    return input != null && !input.isNorranexIsDeleted();
                }
            });
        }
        return products;
    }

    /**
     * Selects every row whose norranex_userid equals this user, with no paging limit so the whole
     * cart comes back in one call.
     */
    private SelectDataQuery getQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        List<WhereItem> whereItems = new ArrayList<WhereItem>();
        DataField field = new DataField();
        field.setId("norranex_userid");

        // The user id is compared as text, and "AND" joins this condition to the query.
        whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS,
                String.valueOf(userId), "AND"
        ));

        query.setWhereItems(whereItems);
        query.setPageSize(Integer.MAX_VALUE);
        return query;
    }

    private PaymentDetails makePaymentDetails(Iterable<DatasourceItem> datasourceItems, SAddressInputValue.Address address) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(), paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());
        // isEmpty is called on the address, so it must be non-null; an empty one is left unset so
        // no shipping or tax is requested.
        if (!address.isEmpty()) {
            paymentDetails.setShippingAddress(address);
        }

        List<PaymentItem> items = new ArrayList<PaymentItem>();
        // an empty or failed cart query yields null; no items then
        if (datasourceItems != null) {
            for (DatasourceItem item : datasourceItems) {
                if (item != null)
                    items.add(makePaymentItem(item));
            }
        }
        // The new PaymentDetails starts with an empty list, so this append holds just the cart's
        // items.
        paymentDetails.setPaymentItems(items);

        // With no cart items this throws InsufficientPaymentInfoException.
        paymentDetails.calculatePaymentAmount();

        return paymentDetails;
    }

    private PaymentItem makePaymentItem(DatasourceItem item) {
        SValue fileId = DataSourceUtils.getValueFromDSByFiledId(item, "itemId");
        SValue quantity = DataSourceUtils.getValueFromDSByFiledId(item, "quantity");
        SValue price = DataSourceUtils.getValueFromDSByFiledId(item, "price");

        String itemIdStr = fileId != null ? fileId.getTextValue() : "";
        // A missing quantity defaults to "0", so that row adds nothing; a missing price gives ""
        // which parses to zero.
        String qu = quantity != null ? quantity.getTextValue() : "0";
        String pr = price != null ? price.getTextValue() : "";

        PaymentItem paymentItem = getPaymentItem(itemIdStr, pr, qu);

        // Uses the parsed values, so unparseable text counts as zero here.
        BigDecimal amount = paymentItem.getPrice().multiply(new BigDecimal(paymentItem.getQuantity()));
        // Example: item "A12", quantity "2", price "4.50" and symbol "$" give "A12 (2 - $9.00)".
        // The quantity shown is the raw text, so "x" would give "A12 (x - $0.00)".
        String desc = itemIdStr + " (" + qu + " - " + paymentSettings.getCurrencySymbol() + amount + ")";
        return paymentItem.setDescription(desc);
    }

}
