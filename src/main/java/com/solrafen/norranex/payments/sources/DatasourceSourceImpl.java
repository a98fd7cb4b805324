/*
 * Builds a one-item payment from the data source row behind the current form. The payment control
 * names which fields of the parent row hold the item id, the price and the description. These are
 * read as text, turned into an item by the base class with a quantity of one, and the resulting
 * PaymentDetails is calculated before it is returned, so any calculation exception reaches the
 * caller.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public class DatasourceSourceImpl extends PaymentSourceImpl {
    private final String TAG = DatasourceSourceImpl.class.getSimpleName();

    private SFormValue formValue;
    private PaymentControl paymentControl;

    public DatasourceSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
        super(paymentSettings);
        this.formValue = formValue;
        this.paymentControl = paymentControl;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address address) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(), paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());

        // isEmpty is called on the address, so it must be non-null; an empty one is left unset so
        // no shipping or tax is requested.
        if (!address.isEmpty()) {
            paymentDetails.setShippingAddress(address);
        }

        // The item comes from the parent of the form's data source item, not from that item
        // itself.
        paymentDetails.addPaymentItem(makePaymentItem(formValue.getDatasourceItem().getParentItem()));

        paymentDetails.calculatePaymentAmount();

        return paymentDetails;
    }

    private PaymentItem makePaymentItem(DatasourceItem datasourceItem) {
        // A field that the lookup does not find gives null, which the next lines turn into an
        // empty string.
        SValue itemIdValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, paymentControl.getItemIdField());
        SValue priceValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, paymentControl.getTotalAmountField());
        SValue descriptionValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, paymentControl.getDescriptionField());

        String itemId = itemIdValue != null ? itemIdValue.getTextValue() : "";
        // An empty price fails BigDecimal parsing in getPaymentItem, so the item's price becomes
        // zero.
        String price = priceValue != null ? priceValue.getTextValue() : "";
        String description = descriptionValue != null ? descriptionValue.getTextValue() : "";

        // Quantity is fixed at "1", so the subtotal equals this row's price.
        PaymentItem paymentItem = getPaymentItem(itemId, price, "1");
        paymentItem.setDescription(description);
        return paymentItem;
    }
}
