/*
 * Binds the shopping cart toolbar: the checkout and clear buttons, and a subtotal label and price
 * styled with the control's custom font. The constructor passes the control's toolbar flags to the
 * base ToolbarView, stores its own references, and then runs init to find and style the views. The
 * base class switches between normal, edit and no-items modes. The overrides here set which cart
 * buttons are visible, asking the state callback whether pay may show. Clicks on the cart buttons
 * go to the action listener, and other clicks go to the base class.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.NorranexResources;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;

public class ShoppingCartToolBarView extends ToolbarView {

    private SystemButton toolbarPayButton;
    private SystemButton toolbarClearButton;
    private TextView subtotalPrice;
    private TextView subtotalLabel;
    private AdvancedControl control;
    private String currencySymbol;
    private final View toolbarView;
    private ShoppingCartStateCallback stateCallback;
    private ShoppingCartActionListener actionListener;

    public ShoppingCartToolBarView(AdvancedControl control, View toolbarView, ShoppingCartStateCallback stateCallback,
                                   ShoppingCartActionListener actionListener, String shareButtonTitle) {
        // Advanced search shows only if the control is searchable and has the button enabled;
        // sorting shows only if it is sortable and server sort options are not always applied.
        super(toolbarView, stateCallback, actionListener, control.isShowRefreshButton(), control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(), control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                shareButtonTitle, control.getControlId());
        this.control = control;
        this.toolbarView = toolbarView;
        this.actionListener = actionListener;
        this.stateCallback = stateCallback;
        // init runs last because it reads control and toolbarView, which are assigned just above.
        this.init();
    }

    private void init() {
        Config conf = NorranexApplication.getConfig();
        // The toolbar view's context must be a NorranexContext or this cast throws.
        NorranexResources resources = ((NorranexContext)toolbarView.getContext()).getNorranexResources();

        Typeface typeface = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int fontStyle = StylingUtils.getStyleByName(control.getCustomFontStyle());

        // This size is applied below with COMPLEX_UNIT_PX, so the scaled value is used as raw
        // pixels and not scaled again by density.
        float scalisedFont = resources.getFontSize(conf.getInitTextSize());

        toolbarPayButton = toolbarView.findViewById(R.id.payToolbarButton);
        toolbarPayButton.setText(Utils.getLocalString("checkoutLabel", "Checkout"));
        // This object handles the clicks, which onClick dispatches by view id.
        toolbarPayButton.setOnClickListener(this);

        toolbarClearButton = toolbarView.findViewById(R.id.clearToolbarButton);
        toolbarClearButton.setText(Utils.getLocalString("clearButton", "Clear"));
        toolbarClearButton.setOnClickListener(this);

        subtotalLabel = toolbarView.findViewById(R.id.subtotalPriceLabel);
        // A colon is appended to the localised label, e.g. Subtotal:.
        subtotalLabel.setText(Utils.getLocalString("subtotalLabel", "Subtotal").concat(":"));
        subtotalLabel.setTypeface(typeface, fontStyle);
        subtotalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scalisedFont);

        subtotalPrice = toolbarView.findViewById(R.id.subtotalPrice);
        subtotalPrice.setTypeface(typeface, fontStyle);
        subtotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, scalisedFont);

        // Read once here, so later changes in the payment settings do not reach setSubtotalPrice.
        currencySymbol = NorranexApplication.getConfig().getPaymentSettings().getCurrencySymbol();
    }

    @Override
    protected void applyNormalMode() {
        super.applyNormalMode();
        // In normal mode pay follows isShowPay, e.g. it is hidden for an empty cart.
        toolbarSetPayVisible(stateCallback.isShowPay());
        toolbarSetClearVisible(false);
    }

    @Override
    protected void applyEditMode() {
        super.applyEditMode();
        toolbarSetClearVisible(true);
        // Edit mode hides pay.
        toolbarSetPayVisible(false);
    }

    @Override
    protected void applyNoItemsMode() {
        super.applyNoItemsMode();
        // With no items, pay stays hidden regardless of the cart settings.
        toolbarSetPayVisible(false);
    }

    private void toolbarSetPayVisible(boolean isVisible) {
        toolbarPayButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetClearVisible(boolean isVisible) {
        toolbarClearButton.setVisibility(View.GONE);
    }

    public void setSubtotalPrice(BigDecimal subtotal) {
        // The symbol is prepended without a space, e.g. symbol $ and a formatted amount of 12.50
        // give $12.50.
        subtotalPrice.setText(currencySymbol.concat(Utils.getCurrencyFromBigDecimal(subtotal)));
    }

    @Override
    public void onClick(View v) {
        // Only the two cart button ids are handled here; any other id falls through to the base
        // toolbar.
        switch (v.getId()) {
            case R.id.clearToolbarButton:
                actionListener.onClear();
                break;
            case R.id.payToolbarButton:
                actionListener.onPay();
                break;
            default:
                super.onClick(v);
        }
    }

    public interface ShoppingCartStateCallback extends ToolbarView.StateCallback {
        boolean isShowPay();
    }

    public interface ShoppingCartActionListener extends ToolbarView.ActionListener {
        void onPay();
        void onClear();
    }
}
