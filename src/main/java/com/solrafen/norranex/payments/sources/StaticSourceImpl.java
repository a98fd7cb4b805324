/*
 * Builds a one-item payment from the values entered into the form. Nested form values are
 * flattened first. Each value whose control id matches the payment control's item-id, amount or
 * description field then supplies that part of the item. The quantity is always one and the price
 * defaults to zero. The resulting PaymentDetails is calculated before it is returned.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StaticSourceImpl extends PaymentSourceImpl {
    private final String TAG = StaticSourceImpl.class.getSimpleName();

    private SFormValue formValue;
    private PaymentControl paymentControl;

    public StaticSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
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
        paymentDetails.addPaymentItem(makePaymentItem(getAllValues(formValue.getValues())));

        paymentDetails.calculatePaymentAmount();

        return paymentDetails;
    }

    /**
     * Depth-first flattening: each nested form's leaf values replace it in place, so the order of
     * values is kept.
     */
    private ArrayList<SValue> getAllValues(List<SValue> mValues) {
        ArrayList<SValue> result = new ArrayList<>();
        for (SValue value : mValues) {
            if (value instanceof SFormValue) {
                result.addAll(getAllValues(((SFormValue) value).getValues()));
            } else {
                result.add(value);
            }
        }
        return result;
    }

    protected PaymentItem makePaymentItem(List<SValue> values) {

        // With no amount field present the item is priced at zero, and it still passes the
        // item-count check in calculatePaymentAmount.
        String price = String.valueOf(0);
        String qu = String.valueOf(1);
        String description = "";
        String itemId = "";

        // Later matches overwrite earlier ones, so the last matching value for each field wins.
        for (SValue value : values) {
            if (value == null) continue;
            String controlId = value.getControlId();

            // equals is called on the configured field ids, so a value's control id may be null.
            // Because of the else-if order, an id configured for two roles fills only the first of
            // item id, amount and description.
            if (paymentControl.getItemIdField().equals(controlId)) {
                itemId = value.getTextValue();
            } else if (paymentControl.getTotalAmountField().equals(controlId)) {
                price = value.getTextValue();
            } else if (paymentControl.getDescriptionField().equals(controlId)) {
                description = value.getTextValue();
            }
        }

        PaymentItem paymentItem = super.getPaymentItem(itemId, price, qu);
        paymentItem.setDescription(description);

        return paymentItem;
    }
}
