/*
 * Picks the payment source implementation from the control's source type string and passes it the
 * pieces it needs.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.values.SFormValue;

public class PaymentSourceFactory {

    /**
     * "shoppingCart" gives a cart source for the given user, "currentDataSource" reads the form's
     * data source row, and "inputFields" or any other string reads the form's input values. A null
     * type throws NullPointerException, as any string switch does.
     */
    public static PaymentSourceImpl getChoiceSourceImpl(PaymentSettings paymentSettings, PaymentControl paymentControl, SFormValue formValue, int userId) {
        switch (paymentControl.getPaymentSourceType()) {
            case "shoppingCart": {
                return new ShoppingCartSourceImpl(paymentSettings, -2, userId);
            }
            case "currentDataSource": {
                return new DatasourceSourceImpl(paymentSettings, formValue, paymentControl);
            }
            case "inputFields": {
                return new StaticSourceImpl(paymentSettings, formValue, paymentControl);
            }
            default:
                return new StaticSourceImpl(paymentSettings, formValue, paymentControl);
        }
    }
}
