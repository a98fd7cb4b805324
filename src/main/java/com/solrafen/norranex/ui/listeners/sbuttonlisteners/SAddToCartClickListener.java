/*
 * Adds a product row to the signed-in user's shopping cart when its button is pressed. A click
 * with no item does nothing, and a guest gets a login prompt that opens either the configured
 * login form or a login dialog. For a signed-in user it first queries the cart data source for a
 * row matching the user, the product's data source and its primary key. Only when no such row is
 * found does it insert a new row with quantity 1 plus fields copied through the button's cart
 * mapping. Duplicates are thus skipped without a message, and a toast confirms only a successful
 * insert.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SAddToCartClickListener implements Executor {

    /**
     * Kept as strings because they feed both the query conditions and the insert map.
     */
    private String userId;
    private String productDSId;
    private String productPK;
    private DatasourceItem datasourceItem;
    private AddToCartButton control;
    private Context context;

    public SAddToCartClickListener(Context context, AddToCartButton control, DatasourceItem datasourceItem) {
        this.context = context;
        this.control = control;
        this.datasourceItem = datasourceItem;
        // The user id is read when the listener is built and read again on each authorized click,
        // so logging in later is picked up.
        this.userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());
        // A null item leaves the product ids null, and execute then returns at once.
        if (datasourceItem != null) {
            this.productDSId = String.valueOf(datasourceItem.getDataSourceId());
            this.productPK = datasourceItem.getPrimaryKey();
        }
    }

    @Override
    public void execute() {
        if (datasourceItem == null) return;

        if (!userIsAuthorized()) {
            showNeedToLoginDialog();
        } else {
            userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());
            checkItemsInCart();
        }
    }

    /**
     * A user counts as authorized whenever the current login info is not the EMPTY_USER marker.
     */
    private boolean userIsAuthorized() {
        return NorranexApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
    }

    private void showNeedToLoginDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(Utils.getLocalString("warning", "Warning"));
        alertDialog.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));

        // Cancel does nothing, and setCancelable(false) stops the dialog from being dismissed any
        // other way, so the user must pick one of the two buttons.
        alertDialog.setPositiveButton(Utils.getLocalString("loginButton", "Login"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showLoginForm();
            }
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setCancelable(false).show();
    }

    private void showLoginForm() {
        // The context must be an Activity; the transaction is only used when no login form id is
        // configured.
        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        final Config config = NorranexApplication.getConfig();

        // A non-blank default login form id takes precedence over the built-in login fragment
        // dialog.
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
            NorranexApplication.getFormManager().pushForm(formValue);
        } else {
            LoginFragment dialog = new LoginFragment();
            dialog.show(ft, "user_info_fragment");
        }
    }

    private void checkItemsInCart() {
        SelectDataQuery selectDataQuery = composeItemInCartQuery();

        DataSourceManager.getInstance().select(selectDataQuery, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                // A total of 0 means this user has not added this product yet; any match leaves
                // the cart unchanged with no message.
                if (result.getTotal() == 0) {
                    addToShoppingCart();
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e);
            }
        });
    }

    private SelectDataQuery composeItemInCartQuery() {
        SelectDataQuery selectDataQuery = new SelectDataQuery();

        // -2 is the shopping cart data source
        selectDataQuery.setDataSourceId(-2);
        final Config config = NorranexApplication.getConfig();
        DataSource shoppingCartDatasource = config.getDataSourceById(selectDataQuery.getDataSourceId());

        // If the cart data source is not in the config, the query is returned with no where items
        // set.
        if (shoppingCartDatasource != null) {
            List<WhereItem> whereItems = new ArrayList<>();
            DataField dataField = shoppingCartDatasource.getFieldById("norranex_userid");
            // The three conditions are joined with AND, e.g. user 42, data source 7 and key A1
            // match only a cart row that has all three values.
            whereItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, userId, "AND"));

            dataField = shoppingCartDatasource.getFieldById("referenceDataSource");
            whereItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, productDSId, "AND"));

            dataField = shoppingCartDatasource.getFieldById("referenceRowPrimaryKey");
            whereItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, productPK, "AND"));

            selectDataQuery.setWhereItems(whereItems);
        }

        return selectDataQuery;
    }

    private void addToShoppingCart() {
        try {
            DataSourceManager dataSourceManager = DataSourceManager.getInstance();

            // add returns its result directly; only a successful result shows the confirmation
            // toast, and a failed result or an exception is only logged.
            if (dataSourceManager.add(-2, composeShoppingCartValues()).isSuccess()) {
                Toast.makeText(context,
                        Utils.getLocalString("addToCartMessage", "This item will be added to your shopping cart."),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Timber.e(e, "on addToShoppingCart");
        }
    }

    private Map<String, String> composeShoppingCartValues() {
        Map<String, String> formValues = new HashMap<>();

        formValues.put("norranex_userid", userId);
        formValues.put("referenceDataSource", productDSId);
        formValues.put("referenceRowPrimaryKey", productPK);
        // Every new cart row starts at quantity 1.
        formValues.put("quantity", "1");

        Map<String, SValue> productValues = datasourceItem.getValues();
        // Each mapping copies a product field into a cart field, e.g. productsFieldId price with
        // value 9.99 puts "9.99" under its shoppingCartFieldId; a product field missing from the
        // item stores an empty string instead.
        for (AddToCartButton.ShoppingCartMappingItem cartMappingItem : control.getShoppingCartMapping()) {
            String productFieldId = cartMappingItem.productsFieldId;
            if (productValues.containsKey(productFieldId)) {
                formValues.put(cartMappingItem.shoppingCartFieldId, productValues.get(productFieldId).toString());
            } else {
                formValues.put(cartMappingItem.shoppingCartFieldId, "");
            }
        }

        return formValues;
    }
}
