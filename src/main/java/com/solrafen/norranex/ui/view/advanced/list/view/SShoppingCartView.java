/*
 * Shows a shopping cart as an advanced list whose toolbar adds a subtotal row plus pay and clear
 * buttons. Toolbar clicks arrive through the action listener methods and are passed to the cart
 * presenter. The toolbar asks isShowPay whether to show the pay button.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.ui.view.advanced.list.presenter.ShoppingCartPresenter;

public class SShoppingCartView extends SAdvancedListView implements ShoppingCartToolBarView.ShoppingCartActionListener,
        ShoppingCartToolBarView.ShoppingCartStateCallback {

    public SShoppingCartView(Context context) {
        super(context);
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        LinearLayout subTotals = (LinearLayout) inflater.inflate(R.layout.shopping_cart_subtotal_row, null, false);
        // Inflating with attachToRoot returns subTotals itself, so buttonsContainer is looked up
        // inside the list toolbar just added to it, and the cart buttons are inflated into that
        // container.
        inflater.inflate(R.layout.shopping_cart_toolbar,
                (ViewGroup) ((LinearLayout) inflater.inflate(R.layout.list_toolbar, subTotals, true))
                        .findViewById(R.id.buttonsContainer), true);
        toolbarView = new ShoppingCartToolBarView(getAdvancedControl(), subTotals, this, this, getShareButtonCustomTitle());
        return subTotals;
    }

    public ShoppingCart getShoppingCart() {
        return (ShoppingCart) getAdvancedControl();
    }

    protected ShoppingCartPresenter getShoppingCartPresenter() {
        return (ShoppingCartPresenter) getPresenter();
    }

    @Override
    public void onPay() {
        getShoppingCartPresenter().makePayment();
    }

    @Override
    public void onClear() {
        getShoppingCartPresenter().deleteItems();
    }

    @Override
    public boolean isShowPay() {
        // Pay is offered only when an adapter exists, it has at least one item, and the cart
        // config enables the button.
        return getAdapter() != null && getAdapter().getItemCount() > 0 && getShoppingCart().isShowPayButton();
    }
}
