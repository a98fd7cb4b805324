/*
 * A list control for a shopping cart. After normal JSON parsing it forces the data source id to
 * -2. When a search query is built, it adds a condition that limits rows to the current user's id.
 * It also turns off sorting and always reports delete permission.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart extends AdvancedListControl {

    private boolean showPayButton = false;
    private String paymentFormCtrlId = "";

    public ShoppingCart() {
    }

    public ShoppingCart(Control wrappedControl) {
        super(wrappedControl);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson gson) {
        super.fromJson(json, config, gson);
        // Runs after super.fromJson so the fixed id overrides whatever the JSON set.
        setDataSourceId(-2);
    }

    public boolean isShowPayButton() {
        return showPayButton;
    }

    public void setShowPayButton(Boolean value) {
        this.showPayButton = value;
    }

    public String getPaymentFormCtrlId() {
        return paymentFormCtrlId;
    }

    public void setPaymentFormCtrlId(String value) {
        this.paymentFormCtrlId = value;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        super.assignSearchFilter(query);
        DataSource source = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        // If the query's data source is not in the config, the query keeps only the parent's
        // filters.
        if (source != null) {

            // The user condition comes first, joined with AND, and the query's existing conditions
            // follow in their original order.
            List<WhereItem> whereItems = new ArrayList<>();
            DataField field = source.getFieldById("norranex_userid");

            // The current user's id is turned into a string so it can be compared with the
            // norranex_userid field.
            String userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());

            whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, userId, "AND"));
            whereItems.addAll(query.getWhereItems());

            query.setWhereItems(whereItems);
        }
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

}
