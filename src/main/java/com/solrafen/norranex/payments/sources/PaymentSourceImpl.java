/*
 * Base for payment sources: it keeps the settings that subclasses read currency and live mode
 * from, declares getPaymentDetails, and turns item text into a PaymentItem.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;

import timber.log.Timber;

public abstract class PaymentSourceImpl {
    private final String TAG = PaymentSourceImpl.class.getSimpleName();

    /**
     * Package-private so subclasses in this package read the settings directly.
     */
    PaymentSettings paymentSettings;

    public PaymentSourceImpl(PaymentSettings paymentSettings) {
        this.paymentSettings = paymentSettings;
    }

    public abstract PaymentDetails getPaymentDetails(SAddressInputValue.Address address) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException;


    /**
     * Parses the quantity and price text; any parse failure, including null, is logged and leaves
     * that value at zero. Example: price "abc" with quantity "3" yields 0 x 3, and price "9.99"
     * with quantity "" yields quantity 0.
     */
    protected PaymentItem getPaymentItem(String itemId, String price, String quantity) {

        int qu = 0;
        try {
            qu = Integer.valueOf(quantity);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

        BigDecimal priceDec = BigDecimal.ZERO;
        try {
            priceDec = new BigDecimal(price);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

        return new PaymentItem(itemId, priceDec)
                .setQuantity(qu);
    }

}
