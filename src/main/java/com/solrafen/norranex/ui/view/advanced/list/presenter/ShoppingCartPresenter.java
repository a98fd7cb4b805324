/*
 * Shopping cart list presenter that keeps the toolbar subtotal in step with the items, recomputing
 * it after every load and every single-item delete. It also opens the payment form configured on
 * the ShoppingCart control. The subtotal is the sum of price times quantity over all items,
 * computed in BigDecimal so that decimal prices add exactly.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.advanced.list.view.ShoppingCartToolBarView;
import com.solrafen.norranex.values.SFormValue;

import java.math.BigDecimal;
import java.util.List;

import timber.log.Timber;

public class ShoppingCartPresenter extends AdvancedListPresenterImpl {

    public ShoppingCartPresenter(AdvancedControl control, DatasourceItem parentItem,
                                 DataSourceDataProvider dataProvider,
                                 DataLoader dataLoader,
                                 NewNorranexRequestor requestor,
                                 DataSourceInteractor interactor,
                                 AdvancedControlView view) {
        super(control, parentItem, dataProvider, dataLoader, requestor, interactor, view);
    }

    public void deleteItems(){
    }

    public void makePayment() {
        // The control must be a ShoppingCart, and any other control type fails this cast.
        ShoppingCart shopCartControl = (ShoppingCart) getControl();
        String formCtrlId = shopCartControl.getPaymentFormCtrlId();
        SFormValue formValue = new SFormValue(formCtrlId);

        NorranexApplication.getFormManager().pushForm(formValue);
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> newLoadedItems) {
        super.onItemsLoaded(newLoadedItems);
        updateSubtotal();
    }

    @Override
    public void deleteItem(int position) {
        super.deleteItem(position);
        updateSubtotal();
    }

    private void updateSubtotal() {
        // The toolbar must be a ShoppingCartToolBarView for this presenter's view.
        ShoppingCartToolBarView toolBar = (ShoppingCartToolBarView) view.getToolbar();
        toolBar.setSubtotalPrice(calculateSubtotal());
    }

    private BigDecimal calculateSubtotal() {
        BigDecimal subtotal = BigDecimal.ZERO;

        try {
            for (DatasourceItem item : getDataProvider().getItems()) {
                // Values go through toString into BigDecimal. For example, 2.50 × 3 plus 1.00 × 2
                // gives 9.50.
                BigDecimal price = new BigDecimal(item.getValues().get("price").toString());
                BigDecimal quantity = new BigDecimal(item.getValues().get("quantity").toString());
                subtotal = subtotal.add(price.multiply(quantity));
            }
        } catch (Exception ex) {
            Timber.d(ex, "on calculateSubtotal: ");
            // Any bad item, such as a missing or non-numeric price or quantity, makes the whole
            // subtotal zero rather than a partial sum.
            subtotal = BigDecimal.ZERO;
        }

        return subtotal;
    }
}
